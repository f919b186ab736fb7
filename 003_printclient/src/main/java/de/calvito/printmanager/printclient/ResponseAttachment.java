package de.calvito.printmanager.printclient;

/**
 * One file of a {@link Response}: its name, its {@link FileType} and its content.
 */
public class ResponseAttachment {
	private String name;
	private FileType type;
	private byte[] content;

	public ResponseAttachment(String name, FileType type, byte[] content) {
		this.name = name;
		this.type = type;
		this.content = content;
	}

	public String getName() { return name; }

	public FileType getType() { return type; }

	public byte[] getContent() { return content; }
}
