/*
 * Wraps a table of rows for clipboard transfer as tab-separated text or as an XML Spreadsheet
 * document in UTF-8 bytes, and reads such bytes back into typed cells. getTransferData picks
 * toString or toXmlString. When column type codes are given, the private TableFieldType enum maps
 * each java.sql.Types code to a spreadsheet Data type and formatter; otherwise each cell's type is
 * guessed by parsing it as a double. getExcelClipboardData fetches raw bytes and getExcelData
 * walks them with a streaming XML reader, using the same enum to parse each Data element.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@MireMexInternalAPI
public class TableTransferable implements Transferable {

	/**
	 * Declared above the static block and supportedFlavors because static initializers run in
	 * textual order and both read this field; placed below them, they would see null.
	 */
	public static final DataFlavor xmlDataFlavor = createXmlFlavor();
	public static final DataFlavor textDataFlavor = DataFlavor.stringFlavor;

	static {
		// Register the XML flavor with the default flavor map under its human-presentable name
		FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
		if (map instanceof SystemFlavorMap) {
			((SystemFlavorMap) map).addUnencodedNativeForFlavor(xmlDataFlavor, xmlDataFlavor.getHumanPresentableName());
		}
	}

	private static DataFlavor[] supportedFlavors = new DataFlavor[] { textDataFlavor, xmlDataFlavor };
	private List<List<Object>> rows;
	private List<Integer> columnTypes = null;

	public TableTransferable(List<List<Object>> rows) {
		this.rows = rows;
	}

	public TableTransferable(List<List<Object>> rows, List<Integer> columnTypes) {
		this(rows);
		this.columnTypes = columnTypes;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return supportedFlavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : supportedFlavors) {
			if (f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(textDataFlavor)) {
			return toString(rows);
		} else if (flavor.equals(xmlDataFlavor)) {
			// Bytes rather than a String because the XML flavor's representation class is byte[];
			// the XML declaration names no encoding, so UTF-8 matches what a reader assumes by
			// default.
			return toXmlString(rows, columnTypes).getBytes(StandardCharsets.UTF_8);
		}
		return "";
	}

	/**
	 * Every row, including the last, ends with the line separator, and a null cell is appended as
	 * the text null, so [[1, a], [null]] yields 1 TAB a, newline, null, newline.
	 */
	public static String toString(List<List<Object>> rows) {
		StringBuilder b = new StringBuilder();
		for (List<Object> row : rows) {
			for (Iterator<Object> ci = row.iterator(); ci.hasNext();) {
				Object c = ci.next();
				b.append(c);
				if (ci.hasNext()) {
					b.append('\t');
				}
			}
			b.append(EngineUtilities.LINE_SEPARATOR);
		}
		return b.toString();
	}

	/**
	 * With columnTypes, columnTypes.get(icol) must exist for every column of every row; String
	 * columns are wrapped as CDATA while the other types are written raw.
	 */
	public static String toXmlString(List<List<Object>> rows, List<Integer> columnTypes) {
		StringBuilder b = new StringBuilder();

		b.append(
				"<?xml version=\"1.0\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"\n xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Styles>\n"
						+ "\t<Style ss:ID=\"s70\">\n\t\t<NumberFormat ss:Format=\"dd/mm/yyyy\\ h:mm:ss\"/>\n\t</Style>\n</Styles>\n");
		b.append("  <Worksheet ss:Name=\"Sheet1\">\n    <Table>\n");
		for (List<Object> row : rows) {
			if (row.size() == 0)
				continue;
			b.append("      <Row>\n");
			String t = "String";
			String v;
			boolean useTypes = columnTypes != null;
			TableFieldType tableFieldType = null;
			for (int icol = 0; icol < row.size(); icol++) {
				Object cell = row.get(icol);
				if (useTypes) {
					tableFieldType = TableFieldType.fromTypeCode(columnTypes.get(icol));
					t = tableFieldType.toString();
					v = tableFieldType.format(cell);
				} else {
					String s = cell == null ? "" : cell.toString();
					// Without types a cell counts as Number when Double.parseDouble accepts its
					// text: 12 or -3.5 are written raw as Number, while abc, or the empty string
					// from a null cell, throws and becomes a CDATA-wrapped String.
					try {
						Double.parseDouble(s);
						t = "Number";
					} catch (NumberFormatException e) {
						t = "String";
					}
					v = t.equals("Number") ? s : EngineUtilities.wrapCData(s);
				}
				b.append("        <Cell");
				// Only DateTime columns reference the s70 style declared in the Styles header,
				// which gives the cell a date and time display format.
				if (useTypes && tableFieldType == TableFieldType.DateTime) {
					b.append(" ss:StyleID=\"s70\"");
				}
				b.append("><Data ss:Type=\"").append(t).append("\">").append(v).append("</Data></Cell>\n");
			}
			b.append("      </Row>\n");
		}
		b.append("    </Table>\n  </Worksheet>\n</Workbook>  ");
		return b.toString();
	}

	/**
	 * Get clipboard data as bytes in "XML Spreadsheet" format, or null if not available.
	 * @return the clipboard bytes or null
	 */
	public static byte[] getExcelClipboardData() {
		Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			// Any failure or non-byte result gives null, so callers only need a null check before
			// passing the bytes to getExcelData.
			Object val = sysClip.getData(xmlDataFlavor);
			if (val instanceof byte[] == false) {
				return null;
			}
			return (byte[]) val;
		} catch (UnsupportedFlavorException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private static DataFlavor createXmlFlavor() {
		/* Reuse a flavor the system flavor map already knows for the "XML Spreadsheet" native;
		 * otherwise create a byte array flavor and register it in both directions.
		 */
		DataFlavor flavor = null;
		try {
			flavor = SystemFlavorMap.decodeDataFlavor("XML Spreadsheet");
		} catch (ClassNotFoundException e) {
			// flavor stays null
		}
		if (flavor == null) {
			// The class parameter [B makes byte[] the representation class, which is why
			// getTransferData returns bytes and getExcelClipboardData checks for byte[];
			// registering both directions lets the map translate flavor to native and back.
			flavor = new DataFlavor("xml/x;class=\"[B\"", "XML Spreadsheet");
			SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
			map.addUnencodedNativeForFlavor(flavor, "XML Spreadsheet");
			map.addFlavorForUnencodedNative("XML Spreadsheet", flavor);
		}
		return flavor;
	}

	/**
	 * 
	 * @param xmlSpreadSheetData bytes in "XML Spreadsheet" format
	 * @return List of rows, which are lists of (java type code, cellValue)
	 */
	public static List<List<Pair<Integer, Object>>> getExcelData(byte[] xmlSpreadSheetData) {
		ByteArrayInputStream bin = new ByteArrayInputStream(xmlSpreadSheetData, 0, xmlSpreadSheetData.length - 2);
		final int available = bin.available();
		char[] cdata = new char[available];
		byte[] bdata = new byte[available];

		List<List<Pair<Integer, Object>>> data = new ArrayList<List<Pair<Integer, Object>>>();
		List<Pair<Integer, Object>> tableRow = new ArrayList<Pair<Integer, Object>>();
		try {

			XMLInputFactory factory = XMLInputFactory.newInstance();
			// With DTD support and external entities switched off, a DOCTYPE or external entity
			// reference in the clipboard bytes is not processed.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(bin);
			while (reader.hasNext()) {
				reader.next();
				if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
					if (reader.getLocalName().equals("Row")) {
						tableRow = new ArrayList<Pair<Integer, Object>>();
					} else if (reader.getLocalName().equals("Cell")) {
						// ss:Index is 1-based: with one cell already in the row, Index 4 pads
						// nulls until the size is 3, and the placeholder added below becomes the
						// fourth entry.
						for (int i = 0, enb = reader.getAttributeCount(); i < enb; i++) {
							if (reader.getAttributeLocalName(i).equals("Index")) {
								int idx = Integer.valueOf(reader.getAttributeValue(i));
								while (tableRow.size() < idx - 1) {
									tableRow.add(null);
								}
								break;
							}
						}
						// Every Cell gets a null placeholder; a following Data element with a
						// known Type replaces it, otherwise it stays null.
						tableRow.add(null);
					} else if (reader.getLocalName().equals("Data")) {
						cellLoop: for (int i = 0, enb = reader.getAttributeCount(); i < enb; i++) {
							if (reader.getAttributeLocalName(i).equals("Type")) {
								// The Type attribute must match a TableFieldType constant name
								// exactly. Any other value leaves the cell's null placeholder.
								TableFieldType fieldType;
								try {
									fieldType = TableFieldType.valueOf(reader.getAttributeValue(i));
								} catch (IllegalArgumentException e) {
									break cellLoop;
								}
								Object cellValue = fieldType.parse(reader.getElementText());
								// The first type code of the constant stands for the column type,
								// for example Number gives Types.DOUBLE and String gives
								// Types.LONGVARCHAR.
								Pair cell = new Pair(fieldType.getTypeCodes()[0], cellValue);

								tableRow.remove(tableRow.size() - 1);
								tableRow.add(cell);
								break cellLoop;
							}
						}
					}
				} else if (reader.getEventType() == XMLStreamReader.END_ELEMENT) {
					if (reader.getLocalName().equals("Row")) {
						data.add(tableRow);
					}
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			// On malformed XML the stack trace is printed and the rows completed so far are
			// returned.
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Shared by the DateTime formatter and parser, so timestamps are written and read with the
	 * same pattern, with milliseconds and no zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private static Timestamp parseTimestamp(String dataString) {
		Date d = null;
		try {
			d = dateFormat.parse(dataString);
		} catch (ParseException e) {
			return null;
		}
		return new Timestamp(d.getTime());
	}

	/**
	 * Each constant carries a parser from cell text, a formatter to cell text and the
	 * java.sql.Types codes it serves, and its name is written verbatim as ss:Type. Inside the
	 * enum, Boolean in an expression names the constant, hence java.lang.Boolean.TRUE.
	 */
	private enum TableFieldType {

		/**
		 * A null value formats as "" for DateTime and String, as "0" for Currency, Number and Boolean.
		 * Boolean writes "1" only for Boolean.TRUE and parses only "1" as true.
		 */
		Currency(s -> Double.valueOf(s), value -> value == null ? "0" : value.toString(), Types.NUMERIC), DateTime(
				TableTransferable::parseTimestamp, value -> value == null ? "" : dateFormat.format(value),
				Types.TIMESTAMP), Boolean(s -> s.equals("1"), bool -> bool == null ? "0" : ((Object) bool)
						.equals(java.lang.Boolean.TRUE) ? "1" : "0", new int[] { Types.BOOLEAN, Types.BIT }),
		Number(s -> Double.valueOf(s), value -> value == null ? "0" : value.toString(), new int[] { Types.DOUBLE,
				Types.INTEGER, Types.FLOAT, Types.BIGINT }),
		String(s -> s, value -> value == null ? "" : EngineUtilities.wrapCData(value), new int[] { Types.LONGVARCHAR,
				Types.VARCHAR, Types.CHAR });

		private final int[] typeCodes;
		private final Function<String, Object> parser;
		private final Function<Object, String> formatter;

		TableFieldType(Function<String, Object> parser, Function<Object, String> formatter, int... typeCodes) {
			this.parser = parser;
			this.formatter = formatter;
			this.typeCodes = typeCodes;
		}

		/**
		 * Constants are searched in declaration order; a code listed by none, such as Types.DATE,
		 * falls back to String.
		 */
		public static TableFieldType fromTypeCode(Integer typeCode) {
			for (TableFieldType type : values()) {
				for (int code : type.typeCodes) {
					if (code == typeCode)
						return type;
				}
			}
			return TableFieldType.String;
		}

		private int[] getTypeCodes() {
			return typeCodes;
		}

		private Object parse(String data) {
			return parser.apply(data);
		}

		private String format(Object obj) {
			return formatter.apply(obj);
		}
	}

}
