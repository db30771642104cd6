package com.meldarel.pps.fileupload;

import java.io.File;

/** A file to send as the file part of a multipart/form-data post. */
public class FormFile {
	private File file;
	private String filname;
	private String contentType;
	private String parameterName = "file";

	public FormFile(File file, String filname, String contentType) {
		this.file = file;
		this.filname = filname;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getFilname() {
		return filname;
	}

	public String getContentType() {
		return contentType;
	}

	public String getParameterName() {
		return parameterName;
	}
}
