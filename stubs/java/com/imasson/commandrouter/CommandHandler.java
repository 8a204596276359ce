// Stand-in for the command router library: base of the objects whose @CommandAlias methods a CommandRouter calls.
package com.imasson.commandrouter;

public abstract class CommandHandler {
}
