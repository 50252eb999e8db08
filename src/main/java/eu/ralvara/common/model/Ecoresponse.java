/*
 * Holds an eco-driving evaluation: a ranking with its score, a points total, an evaluation count,
 * a list of per-parameter results, an update interval and an HTML-formatted message. The ranking
 * and its score can only be set together through the two-argument setter. The parameter list is
 * stored and returned by reference. createDummy builds an instance whose list comes from the three
 * EcoresponseParam factory methods.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class Ecoresponse implements Serializable {
	
	private static final long serialVersionUID = Constants.serialVersionUID;
	
	private Integer ecoresponseRanking;
	private Double ecoresponseRankingScore;
	private Double ecoresponsePoints;
	/**
	 * A primitive int that defaults to 0; createDummy does not set it.
	 */
	private int evalTotal;
	/**
	 * The setter stores the caller's list and the getter hands back the same object, so a change
	 * made by either side is seen by the other.
	 */
	private ArrayList<EcoresponseParam> ecoresponseParams;
	private Integer updateInterval;
	private String ecoresponseMessage;
	
	public static Ecoresponse createDummy() {
		Ecoresponse ecoresponse = new Ecoresponse();
		// Rank 13 and score 42.5 are set in one call because no separate setter exists for either
		// value.
		ecoresponse.setEcoresponseRanking(13, 42.5);
		ecoresponse.setEcoresponsePoints(85.3);
		
		ArrayList<EcoresponseParam> ecoresponseParams = new ArrayList<>();
		ecoresponseParams.add(EcoresponseParam.createDummy1());
		ecoresponseParams.add(EcoresponseParam.createDummy2());		
		ecoresponseParams.add(EcoresponseParam.createDummy3());
		ecoresponse.setEcoresponseParams(ecoresponseParams);
		
		ecoresponse.setUpdateInterval(2);
		// This second call overwrites the earlier value of 2, so the instance ends with an
		// interval of 5.
		ecoresponse.setUpdateInterval(5);
		// The message holds HTML markup (a bold tag), so whatever shows it has to render HTML
		// rather than plain text.
		ecoresponse.setEcoresponseMessage("<b>Hinweis:</b> Wichtiger Hinweis!");
		return ecoresponse;
	}
	
	public Integer getEcoresponseRanking() {
		return ecoresponseRanking;
	}
	
	public Double getEcoresponseRankingScore() {
		return ecoresponseRankingScore;
	}
	
	/**
	 * Passing null for either argument clears only that value; the other is still overwritten with
	 * whatever is given.
	 */
	public void setEcoresponseRanking(Integer ecoresponseRanking, Double ecoresponseRankingScore) {
		this.ecoresponseRanking = ecoresponseRanking;
		this.ecoresponseRankingScore = ecoresponseRankingScore;
	}
		
	public Double getEcoresponsePoints() {
		return ecoresponsePoints;
	}
	
	public void setEcoresponsePoints(Double ecoresponsePoints) {
		this.ecoresponsePoints = ecoresponsePoints;
	}	
	
	public int getEvalTotal() {
		return evalTotal;
	}
	
	public void setEvalTotal(int evalTotal) {
		this.evalTotal = evalTotal;
	}	
	
	public ArrayList<EcoresponseParam> getEcoresponseParams() {
		return ecoresponseParams;
	}

	public void setEcoresponseParams(ArrayList<EcoresponseParam> ecoresponseParams) {
		this.ecoresponseParams = ecoresponseParams;
	}	
	
	public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}

	public String getEcoresponseMessage() {
		return ecoresponseMessage;
	}
	
	public void setEcoresponseMessage(String ecoresponseMessage) {
		this.ecoresponseMessage = ecoresponseMessage;
	}
}
