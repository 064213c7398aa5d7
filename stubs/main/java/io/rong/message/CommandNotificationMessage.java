// Stand-in for RongCloud's IM client library (see README): only what RongIM uses.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class CommandNotificationMessage extends MessageContent {
}
