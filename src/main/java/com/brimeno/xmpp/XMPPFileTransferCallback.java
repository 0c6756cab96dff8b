/*
 * Callback for XMPP file transfers: progress percentage per file, then completion with the
 * account, each tagged as send or receive.
 */
package com.brimeno.xmpp;

import java.io.File;

public interface XMPPFileTransferCallback {
    enum XMPPFileTransferType {
        Send,
        Receive
    }

    void percentCompleted(int percentCompleted, XMPPFileTransferType ft_type,File file);
    void transferCompleted(File file, XMPPFileTransferType ft_type,String account);
}
