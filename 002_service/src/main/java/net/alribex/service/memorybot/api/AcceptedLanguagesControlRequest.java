package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The languages a url store accepts (or archives), as language codes.
 */
@XmlRootElement(name = "acceptedLanguagesControlRequest")
public class AcceptedLanguagesControlRequest {
	public String[] languages;

	public AcceptedLanguagesControlRequest() {
	}

	/**
	 * The caller's array is kept, not copied, so later changes to it show here.
	 */
	public AcceptedLanguagesControlRequest(String[] languages) {
		this.languages = languages;
	}
}
