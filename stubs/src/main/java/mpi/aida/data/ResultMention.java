package mpi.aida.data;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 * A mention: its text and where it stands in the document. Equal when all of these are.
 */
public class ResultMention {

	private final String docId;
	private final String mention;
	private final int characterOffset;
	private final int characterLength;

	public ResultMention(String docId, String mention, int characterOffset, int characterLength) {
		this.docId = docId;
		this.mention = mention;
		this.characterOffset = characterOffset;
		this.characterLength = characterLength;
	}

	public String getMention() {
		return mention;
	}

	public int getCharacterOffset() {
		return characterOffset;
	}

	public int getCharacterLength() {
		return characterLength;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResultMention))
			return false;
		ResultMention other = (ResultMention) o;
		return characterOffset == other.characterOffset && characterLength == other.characterLength
				&& mention.equals(other.mention) && (docId == null ? other.docId == null : docId.equals(other.docId));
	}

	@Override
	public int hashCode() {
		return (mention.hashCode() * 31 + characterOffset) * 31 + characterLength;
	}
}
