/*
 * Robolectric runs this method in place of the data source's own feedIntoDataDigester. It reads
 * the descriptor and start position from the real object's private fields. It then copies the
 * requested byte range into a heap buffer with positional reads and hands that buffer to the
 * digester.
 */
package android.util.apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of reading an archive's signatures: Robolectric does not emulate the memory mapping
 * that this data source digests through, so the range is read through a FileChannel instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
  @RealObject private Object real;

  @Implementation
  protected void feedIntoDataDigester(DataDigester md, long offset, int size)
      throws IOException, DigestException {
    FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
    // The source's own file position plus the requested offset gives the absolute position in the
    // file.
    long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
    // The stream is not closed: closing it would close the caller's descriptor.
    FileChannel channel = new FileInputStream(fd).getChannel();
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // Positional reads leave the channel's position unchanged and may return fewer bytes than
    // asked, so the loop repeats until the buffer is full or end of file returns -1.
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) { }
    // After the flip the digester sees exactly the bytes that were read, starting from the first.
    buffer.flip();
    md.consume(buffer);
  }
}
