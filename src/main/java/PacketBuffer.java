/**
 * Holds a 2048-byte buffer, an offset starting at 0 and mode 2.
 */
public class PacketBuffer
{
    private int bufferMode = 2;
    private byte[] buffer;
    private int offset = 0;

    public PacketBuffer()
    {
        buffer = new byte[2048];
    }
}
