package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The names of the files a pipe evaluation job wrote.
 */
@XmlRootElement
public class OutputFileList {

	/**
	 * Has no fields, so it marshals to an empty element.
	 */
	public OutputFileList() {
	}
}
