package com.lorrinor.bluguardcloud9.controls;

import com.lorrinor.bluguardcloud9.core.ProtocolCallback;

/**
 * What a tab receives from the ToolBar: the protocol's results, and a word before the ToolBar
 * connects again.
 */
public interface ToolbarCallback extends ProtocolCallback
{
    /**
     * Called in connect before the protocol connects, while the old connection may still be open.
     */
    void onPreReconnect();
}
