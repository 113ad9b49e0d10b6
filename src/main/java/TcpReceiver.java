/*
 * Background thread that reads an InputStream and appends each packet, as a byte array, to a
 * shared Vector. In length-prefixed mode, unread bytes wait in receivedData with readPosition as
 * the cursor. Each packet is a two-byte big-endian length followed by that many bytes. In raw mode
 * each chunk read becomes one packet. start must be used, since it sets the running flag the loop
 * needs, and any read exception or end of stream stops the loop.
 */
import java.io.InputStream;
import java.util.Vector;

class TcpReceiver extends Thread
{
    // 接收线程，用于读取服务器发送的数据

    public String statusMessage;
    private final ConnectionState state;
    private ConnectionState errorHolder;
    private InputStream input;
    private Vector queue;
    private boolean running;
    private byte[] inputBuffer;
    private int bufferSize;
    private int readPosition;
    private byte[] receivedData;
    private boolean lengthPrefixed;

    public TcpReceiver(
        ConnectionState connectionState,
        InputStream inputStream,
        Vector vector,
        boolean canBlock,
        ConnectionState errorHolder)
    {
        // 构造函数，用于初始化接收线程

        state = connectionState;
        input = inputStream;
        queue = vector;

        inputBuffer = new byte[2048];

        lengthPrefixed = canBlock;
        this.errorHolder = errorHolder;
    }

    void readChunk()
    {
        // 这个函数读取数据。使用了inputBuffer，并且会把读到的数据长度赋值给bufferSize

        bufferSize = -2;

        boolean gotLength = false;
        byte length = 0;
        // bufferSize was set to -2, so an exception leaves it negative and the check below ends
        // the loop even when the state is closed.
        try
        {
            if (lengthPrefixed)
            {
                if (gotLength)
                {
                    length = (byte)input.read();
                    bufferSize = input.read(inputBuffer, 0, length);
                }
                else
                {
                    bufferSize = input.read(inputBuffer, 0, inputBuffer.length);
                }
            }
            else
            {
                // In raw mode the first read blocks. Only end of stream (-1) ends the chunk with
                // -1.
                int firstByte = input.read();
                if (firstByte >= 0)
                {
                    inputBuffer[0] = (byte)firstByte;
                    // After one blocking byte, only bytes already available are taken, capped at
                    // 2047. If nothing else is available, the read asks for 0 bytes and bufferSize
                    // is 1.
                    bufferSize = input.read(inputBuffer, 1, Math.min(input.available(), inputBuffer.length - 1)) + 1;
                }
                else bufferSize = -1;
            }
        }
        catch (Exception e)
        {
            // 错误

            if (!state.closed) // 连接已关闭时不记录错误
            {
                state.failed = true;
                errorHolder.error = e;

                if (false)
                {
                    // 设置状态文本
                    String message = e.getMessage();
                    if (message == null) message = e.toString();

                    state.statusText = "Recv: "+message;
                }

                running = false;
                if (false)
                {
                    GameCanvas.logDebug("TCP: recv exception: "+e.toString());
                    e.printStackTrace();
                }
            }
        }

        // -1 is end of stream and -2 is a caught exception; both stop the receive loop.
        if (bufferSize < 0)
        {
            // 已到达流的末尾或读取出错

            running = false;
            return;
        }
        else if (bufferSize == 0)
        {
            return;
        }
        else if (lengthPrefixed)
        {
            if (gotLength) bufferSize++;

            // The unread tail from readPosition moves to the front of a new array and the chunk is
            // appended. For example, 3 unread bytes plus a 5-byte chunk give an 8-byte array with
            // the cursor back at 0.
            byte[] newData = new byte[bufferSize+receivedData.length-readPosition];
            System.arraycopy(receivedData,readPosition,newData,0,receivedData.length-readPosition);

            // 如果我们读到了一个长度，不忘记加上它
            if (gotLength)
            {
                newData[receivedData.length-readPosition] = length;
                System.arraycopy(inputBuffer,0,newData,receivedData.length-readPosition+1,bufferSize-1);
            }
            else
            {
                System.arraycopy(inputBuffer,0,newData,receivedData.length-readPosition,bufferSize);
            }
            readPosition = 0;
            receivedData = newData;
        }

        // 给其他线程一点机会
        yield();
    }

    /**
     * Returns the next two bytes as a signed big-endian short, so 01 02 gives 258. Once running is
     * false it returns -1, and bytes FF FF also yield -1.
     */
    int readShort()
    {
        // 持续读取，直到至少有2个字节可用

        while (running && receivedData.length-readPosition < 2)
            readChunk();

        if (running)
            // 将2字节转换为短整型
            return (short) (
                (short)
                    ((receivedData[readPosition++] & 0xFF) << 8)
                        | (receivedData[readPosition++] & 0xFF));
        else return -1;
    }

    /**
     * Unlike readShort, this still returns buffered bytes after running turns false. It gives null
     * only when fewer than count remain.
     */
    byte[] readBytes(int count)
    {
        // 持续读取，直到有足够的字节可用

        while (running && receivedData.length-readPosition < count)
            readChunk();

        if (receivedData.length-readPosition < count) return null;

        byte[] temp = new byte[count];
        System.arraycopy(receivedData,readPosition,temp,0,count);
        readPosition += count;
        return temp;
    }

    public void start()
    {
        // 开始接收

        running = true;

        super.start();
    }

    public void run()
    {
        // 接收数据
        // 后台服务线程，用于读取服务器发送的数据
        // 收到数据后，将其添加到队列中

        int packetSize;
        byte[] packet;

        // receivedData must be non-null before readChunk copies from it, so it is set here on the
        // receiving thread.
        receivedData = new byte[0];
        readPosition = 0;

        if (false) GameCanvas.logDebug("TCPRecv: Starting receiver");

        while (running)
        {
            if (lengthPrefixed)
            {
                // 第1步：读取长度
                packetSize = readShort();

                if (packetSize == -1)
                {
                    // 流已结束
                    running = false;
                    continue;
                }

                // Lengths of 0x8000 and above come out negative and are skipped along with zero.
                // Their two length bytes are already consumed.
                if (packetSize <= 0) continue; // 无效的长度

                // 第2步：读取数据包

                packet = readBytes(packetSize);
                // Null means running is already false, so the loop ends next.
                if (packet == null) continue;
            }
            else
            {
                // 读取数据
                readChunk();
                
                packetSize = bufferSize;
                if (bufferSize <= 0) continue; // 无数据包
                packet = new byte[bufferSize]; // 缩减后的大小

                System.arraycopy(inputBuffer,0,packet,0,bufferSize);
            }

            // 发送出去
            synchronized (queue)
            {
                // Locking the Vector itself lets a consumer that synchronises on it check and
                // remove elements without an add slipping in between.
                queue.addElement(packet);
            }

            if (false)
            {
                GameCanvas.logDebug("TCPRecv: Received "+packetSize+" bytes packet:"+new String(packet));
            }

            // 给其他线程一点机会
            try
            {
                // Pausing 300 ms after each queued packet limits delivery to roughly three packets
                // a second.
                sleep(300);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }
}
