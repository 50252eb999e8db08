package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

/**
 * A further navigation destination of a stop (e.g. the disposer's address), shown with a label
 * above the stop's own address.
 */
public class NavDest implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private String label;
	private String name;
	private String street;
	private String city;
	private String country;
	private String postcode;
	private Double lat;
	private Double lng;
	private String contact;

	public NavDest(String label, String name, String street, String city, String country, String postcode, Double lat, Double lng, String contact) {
		this.label = label;
		this.name = name;
		this.street = street;
		this.city = city;
		this.country = country;
		this.postcode = postcode;
		this.lat = lat;
		this.lng = lng;
		this.contact = contact;
	}

	/**
	 * True when there is somewhere to go or someone to name: a name, an address part, a contact
	 * or both coordinates. The label alone is no data.
	 */
	public boolean containsData() {
		return !isEmpty(name) || !isEmpty(street) || !isEmpty(city) || !isEmpty(country) || !isEmpty(postcode)
				|| !isEmpty(contact) || (lat != null && lng != null);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getPostcode() {
		return postcode;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getContact() {
		return contact;
	}
}
