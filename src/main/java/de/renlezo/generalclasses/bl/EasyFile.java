package de.renlezo.generalclasses.bl;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class EasyFile {

	/**
	 * Appends the line and a line break to the file, creating the file if it is missing.
	 */
	public static void addLineToFile(String path, String line) throws Exception {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
			writer.write(line + "\n");
		}
	}
}
