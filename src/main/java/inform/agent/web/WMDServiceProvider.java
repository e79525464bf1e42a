/*
 * Wraps an existing native socket handle as a NIO ServerSocketChannel, reached through a lazily
 * created shared instance from getInstance. createChannel builds an empty FileDescriptor, has Core
 * set its number to the handle, and asks Core for a channel under the default SelectorProvider.
 * Any failure is rethrown through InformException.wrap.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;

import java.io.FileDescriptor;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class WMDServiceProvider {

    private static WMDServiceProvider instance;

    protected WMDServiceProvider() {
    }

    public static WMDServiceProvider getInstance() {
        if (instance == null) {
            instance = new WMDServiceProvider();
        }
        return instance;
    }

    public ServerSocketChannel createChannel(int handle) {
        try {
            FileDescriptor fd = new FileDescriptor();
            Core.setFileDescriptorNum(fd, handle);

            ServerSocketChannel ret = Core.createChannel(SelectorProvider.provider(), fd);

            // A null channel is turned into an exception, so callers never receive null.
            if (null == ret)
                throw new InformException("Couldn't create ServerSocket Channel with native method");

            return ret;
        } catch (Throwable e) {
            throw InformException.wrap(e);
        }
    }
}
