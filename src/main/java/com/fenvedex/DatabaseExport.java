/*
 * Writes every stored object into an XML file. The constructor opens a SchemaWriter on the given
 * path. execute walks the pages under the store monitor and hands each page of type 9 or 10 to
 * visitRows with an XmlVisitor. visitRows calls back the visitor's start, end and write methods,
 * which emit nested elements inside an odb-file root and an objects element. The writer exists
 * only from the constructor onward and is closed in execute's finally block, whether the scan
 * completes, is interrupted or fails.
 */
package com.fenvedex;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * Transforms the data from ODB format to XML format.
 */
public final class DatabaseExport extends BackgroundTask {

	private DataStore database;
	/**
	 * Created in the constructor and shared by execute and every XmlVisitor callback.
	 */
	private SchemaWriter xmlWriter;

	public DatabaseExport(DataStore database, String xmlFilePath) {
		this.database = database;
		try {
			xmlWriter = new SchemaWriter(xmlFilePath);
		} catch (IOException iox) {
			// An unusable path becomes a user exception that carries the path and the IOException
			// as its cause, so no export task exists without an open writer.
			throw Logger.newUserException("Invalid path '" + xmlFilePath + "'", iox);
		}
	}

	/**
	 * Scans all the pages and writes their objects to the XML file.
	 */
	public void execute() throws Throwable {

		addMessage("Starting Database Export");

		PageStore storage = database.getStorage();
		ReferenceScanner scanner = new ReferenceScanner(storage);
		int total = storage.getPageCount();

		ClassRegistry registry = database.getSchema();
		XmlVisitor visitor = new XmlVisitor();

		try {
			xmlWriter.print("<odb-file>");

			addMessage("Scanning Database");
			xmlWriter.startElement("objects");

			// The whole scan holds the store monitor. Every 100 pages, wait(1) releases it briefly
			// so other threads can take it, then reacquires it.
			synchronized (database) {
				int count = 0;
				PageRecord page;
				while ((page = scanner.next()) != null) {

					// Checked between pages so cancellation can stop a long scan. The finally
					// block still closes the file, keeping whatever was written so far.
					checkInterrupted();

					int type = page.getType();
					// Pages of other types are skipped, but they still count toward the 100-page
					// progress step.
					if (type == 9 || type == 10) {
						((PageOps)page).visitRows(visitor, registry);
					}

					if (++count % 100 == 0) {
						// Progress is based on the page id, not the loop count. For example, page
						// id 250 of 1000 pages gives 250 * 100 / 1000 = 25%.
						int percent = page.getPageId() * 100 / total;
						setMessage("Scanning Database - " + percent + "% completed");
						database.wait(1);
					}
				}
			}

			xmlWriter.endElement("objects");
			xmlWriter.println();
			xmlWriter.println("</odb-file>");

			setMessage("Database Export completed");
		} finally {
			if (xmlWriter != null) {
				xmlWriter.close();
			}
		}
	}

	/**
	 * Receives callbacks from visitRows. Each start call must be matched by its end call so that
	 * the emitted elements nest correctly.
	 */
	class XmlVisitor extends FieldSink {

		public void startObject(long tempId, ExpressionType type) {
			// The type display name and temporary id are placed into the tag text as attributes.
			// writeReference prints '#' plus the same id, so references in the XML point back to
			// these object elements.
			xmlWriter.startElement("object type=\"" + type.getDisplayName() + "\" id=\"" + tempId + "\"");
		}

		public void endObject(long tempId, ExpressionType type) {
			xmlWriter.endElement("object");
		}

		public void startTypeChange(ExpressionType superType, ExpressionType subType) {
			// Types are compared by identity. Only when the super type differs from the object's
			// own type is an extra object element opened, without an id, to wrap the super type's
			// fields.
			if (superType != subType) {
				xmlWriter.startElement("object type=\"" + superType.getDisplayName() + "\"");
			}
		}

		public void endTypeChange(ExpressionType superType, ExpressionType subType) {
			if (superType != subType) {
				xmlWriter.endElement("object");
			}
		}

		public void startField(WriteContext writer) {
			xmlWriter.startElement(writer.getName());
		}

		public void endField(WriteContext writer) {
			xmlWriter.endElement(writer.getName());
		}

		public void writeReference(long tempId) {
			xmlWriter.print("#" + tempId);
		}

		public void writeNull() {
			xmlWriter.print("null");
		}

		public void startIndex(int index) {
			// Array positions become elements named i0, i1, and so on.
			xmlWriter.startElement("i" + index);
		}

		public void endIndex(int index) {
			xmlWriter.endElement("i" + index);
		}

		public void startKey() {
			xmlWriter.startElement("key");
		}

		public void endKey() {
			xmlWriter.endElement("key");
		}

		public void startValue() {
			xmlWriter.startElement("value");
		}

		public void endValue() {
			xmlWriter.endElement("value");
		}

		public void writeBoolean(boolean v) {
			xmlWriter.print(v);
		}

		public void writeByte(byte v) {
			xmlWriter.print(v);
		}

		public void writeInt(int v) {
			xmlWriter.print(v);
		}

		public void writeChar(char v) {
			xmlWriter.printText(String.valueOf(v));
		}

		public void writeShort(int v) {
			xmlWriter.print(v);
		}

		public void writeLong(long v) {
			xmlWriter.print(v);
		}

		public void writeFloat(float v) {
			xmlWriter.print(v);
		}

		public void writeDouble(double v) {
			xmlWriter.print(v);
		}

		/**
		 * Strings and chars go through printText, while all other values use print.
		 */
		public void writeString(String v) {
			xmlWriter.printText(v);
		}

		public void writeDate(Date v, ExpressionType type) {
			xmlWriter.print(v);
		}

		public void writeLocale(Locale v) {
			xmlWriter.print(v);
		}

		public void writeBigInteger(BigInteger v) {
			xmlWriter.print(v);
		}

		public void writeBigDecimal(BigDecimal v) {
			xmlWriter.print(v);
		}
	}

	public String toString() {
		return "Database Export";
	}
}
