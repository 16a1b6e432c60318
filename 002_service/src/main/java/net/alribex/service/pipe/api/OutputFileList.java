package net.alribex.service.pipe.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The names of the files a pipe evaluation job wrote.
 */
@XmlRootElement
public class OutputFileList {

	private List<String> files;

	public OutputFileList() {
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}
}
