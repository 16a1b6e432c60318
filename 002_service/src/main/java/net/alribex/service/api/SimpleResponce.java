package net.alribex.service.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of a service call that returns no data, only a status; {@link #OK} is the answer of
 * a call that succeeded. Two responses are equal when their status is.
 */
@XmlRootElement
public class SimpleResponce {

	/**
	 * Shared instance; calling setStatus on it changes what isOK compares against.
	 */
	public static final SimpleResponce OK = new SimpleResponce("OK");

	private String status;

	public SimpleResponce() {
	}

	public SimpleResponce(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return true if res is not null and has the status of {@link #OK}
	 */
	public static boolean isOK(SimpleResponce res) {
		// OK is the receiver, so a null res gives false instead of throwing.
		return OK.equals(res);
	}

	@Override
	public int hashCode() {
		return status == null ? 0 : status.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass is compared instead of instanceof, so a subclass never equals a SimpleResponce
		// with the same status.
		if (obj == null || getClass() != obj.getClass())
			return false;
		String other = ((SimpleResponce) obj).status;
		return status == null ? other == null : status.equals(other);
	}

	@Override
	public String toString() {
		return "SimpleResponce [status=" + status + "]";
	}
}
