/*
 * JAXB root element named "pipes" that wraps a list of PipeInfo; JAXB needs the no-argument
 * constructor to unmarshal it, and equality, hashing and the string form all depend only on the
 * list.
 */
package net.alribex.service.pipe.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pipes")
public class PipeInfoList {
	private List<PipeInfo> pipes;

	public PipeInfoList() {
		super();
	}

	public PipeInfoList(List<PipeInfo> pipes) {
		super();
		this.pipes = pipes;
	}

	public List<PipeInfo> getPipes() {
		return pipes;
	}

	public void setPipes(List<PipeInfo> pipes) {
		this.pipes = pipes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null list contributes 0, so an instance without a list hashes to 31; lists that are
		// equal under List.equals hash alike, which keeps this consistent with equals.
		result = prime * result + ((pipes == null) ? 0 : pipes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PipeInfoList other = (PipeInfoList) obj;
		// Two null lists count as equal, but a null list never equals a non-null one, not even an
		// empty one.
		if (pipes == null) {
			if (other.pipes != null)
				return false;
		} else if (!pipes.equals(other.pipes))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PipeInfoList [pipes=");
		builder.append(pipes);
		builder.append("]");
		return builder.toString();
	}

}
