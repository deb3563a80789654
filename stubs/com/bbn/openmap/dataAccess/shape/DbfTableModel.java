/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.shape.DbfTableModel (OpenMap is not served by
 * Maven Central): the attribute table (.dbf) of a shapefile, read from the published dBase
 * format. Only what the engine's area handler uses.
 */
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of a dBase file, each a list of values: String for character and date fields, Double
 * for numeric fields with decimals, Long for whole numeric fields, Boolean for logical fields
 * (null for empty values).
 */
public class DbfTableModel {

	/** Attribute under which a graphic carries its record number (from 1). */
	public static final String SHAPE_INDEX_ATTRIBUTE = "SHAPE_INDEX_ATTRIBUTE";
	/** Attribute under which a graphic carries its row of the table. */
	public static final String SHAPE_DBF_INFO_ATTRIBUTE = "SHAPE_DBF_INFO_ATTRIBUTE";

	private final List<String> columnNames;
	private final List<List<Object>> rows;

	private DbfTableModel(List<String> columnNames, List<List<Object>> rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	/** An empty table. */
	public static DbfTableModel empty() {
		return new DbfTableModel(Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Reads a .dbf file. The text encoding is taken from a .cpg file beside it when present,
	 * otherwise ISO-8859-1.
	 */
	public static DbfTableModel read(String dbfPath) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(new File(dbfPath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (buf.limit() < 32) throw new IOException("Not a dbf file (too short): " + dbfPath);
		Charset charset = charsetOf(dbfPath);
		int numRecords = buf.getInt(4);
		int headerLength = buf.getShort(8) & 0xffff;
		int recordLength = buf.getShort(10) & 0xffff;
		List<String> names = new ArrayList<>();
		List<int[]> fields = new ArrayList<>(); // type, length, decimals
		for (int p = 32; p + 32 <= headerLength && buf.get(p) != 0x0D; p += 32) {
			byte[] name = new byte[11];
			buf.position(p);
			buf.get(name);
			int len = 0;
			while (len < 11 && name[len] != 0) len++;
			names.add(new String(name, 0, len, charset).trim());
			fields.add(new int[] { buf.get(p + 11) & 0xff, buf.get(p + 16) & 0xff, buf.get(p + 17) & 0xff });
		}
		List<List<Object>> rows = new ArrayList<>(Math.max(numRecords, 0));
		for (int r = 0; r < numRecords; r++) {
			int p = headerLength + r * recordLength;
			if (p + recordLength > buf.limit()) break;
			List<Object> row = new ArrayList<>(fields.size());
			int q = p + 1; // after the deletion flag
			for (int[] f : fields) {
				byte[] raw = new byte[f[1]];
				buf.position(q);
				buf.get(raw);
				q += f[1];
				row.add(value((char) f[0], f[2], new String(raw, charset).trim()));
			}
			rows.add(row);
		}
		return new DbfTableModel(names, rows);
	}

	private static Charset charsetOf(String dbfPath) {
		int dot = dbfPath.lastIndexOf('.');
		File cpg = new File((dot < 0 ? dbfPath : dbfPath.substring(0, dot)) + ".cpg");
		try {
			if (cpg.isFile()) {
				String name = new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII).trim();
				return Charset.forName(name.replace("UTF8", "UTF-8"));
			}
		} catch (Exception e) {
			// the default is used
		}
		return StandardCharsets.ISO_8859_1;
	}

	private static Object value(char type, int decimals, String s) {
		switch (type) {
		case 'N':
		case 'F':
			if (s.isEmpty() || s.startsWith("*")) return null;
			try {
				if (decimals == 0 && s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) return Long.valueOf(s);
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				return null;
			}
		case 'L':
			if (s.isEmpty() || s.equals("?")) return null;
			return "TtYy".indexOf(s.charAt(0)) >= 0;
		default:
			return s;
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	/** The value at a row and column (both from 0), or null outside the table. */
	public Object getValueAt(int row, int column) {
		if (row < 0 || row >= rows.size()) return null;
		List<Object> r = rows.get(row);
		return column < 0 || column >= r.size() ? null : r.get(column);
	}

	/** The row (from 0), or null outside the table. */
	public List<Object> getRecord(int row) {
		return row < 0 || row >= rows.size() ? null : Collections.unmodifiableList(rows.get(row));
	}

	/**
	 * Puts each graphic's row (found by its SHAPE_INDEX_ATTRIBUTE record number) into its
	 * SHAPE_DBF_INFO_ATTRIBUTE.
	 */
	public void loadIntoGraphics(OMGraphicList graphics) {
		if (graphics == null) return;
		for (OMGraphic g : graphics) {
			Object index = g.getAttribute(SHAPE_INDEX_ATTRIBUTE);
			if (index instanceof Integer) {
				List<Object> record = getRecord((Integer) index - 1);
				if (record != null) g.putAttribute(SHAPE_DBF_INFO_ATTRIBUTE, record);
			}
		}
	}
}
