/*
 * Starts a pdfjet cell table for a temperature log, with a header row of Timestamp and Temperature
 * rendered in font f1.
 */
package eu.ralvara.app.helper;

import com.pdfjet.Cell;
import com.pdfjet.Font;

import eu.ralvara.common.model.TemperatureLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFHelper {
	
	private static List<List<Cell>> getTemperatureLogTableData(TemperatureLog temperatureLog, Font f1, Font f2) {
		
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

		// Each inner list is one table row, and the outer list holds the rows in display order.
		List<List<Cell>> table = new ArrayList<List<Cell>>();
		
		List<Cell> headerCells = new ArrayList<Cell>();
		headerCells.add(new Cell(f1, "Timestamp"));
		headerCells.add(new Cell(f1, "Temperature"));
		
		table.add(headerCells);
		
		return table;
		
	}

}
