package net.alribex.service.memorybot.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sets a function of a url store (scoping, archiving, destination), by operation, function name
 * and the function's arguments.
 */
@XmlRootElement(name = "scopeOperationControlRequest")
public class ScopeOperationControlRequest {
	public String operation;
	public String function;
	public List<String> arguments;

	/**
	 * JAXB needs this no-argument constructor; all three fields stay null until set or
	 * unmarshalled.
	 */
	public ScopeOperationControlRequest() {
	}

	/**
	 * The argument list is kept as given, not copied, so later changes to it show here.
	 */
	public ScopeOperationControlRequest(String operation, String function, List<String> arguments) {
		this.operation = operation;
		this.function = function;
		this.arguments = arguments;
	}
}
