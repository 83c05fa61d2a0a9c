/*
 * Carries one protocol message: command, payload length and bytes, plus connection indices.
 */
package unnamed;

public final class Packet
{
	public byte connectionId;
	public byte command;
	public byte length;
	public byte payload[];
	public byte channel;
}
