// Stand-in for the command router library: collects the driver and handlers of a CommandRouter.
package com.imasson.commandrouter;

import com.imasson.commandrouter.driver.UriDriver;

import java.util.ArrayList;
import java.util.List;

public class CommandRouterBuilder {
    private UriDriver mDriver;
    private final List<CommandHandler> mHandlers = new ArrayList<>();
    private boolean mGeneralConverters;

    public CommandRouterBuilder setDriver(UriDriver driver) {
        mDriver = driver;
        return this;
    }

    public CommandRouterBuilder addCommandHandler(CommandHandler handler) {
        mHandlers.add(handler);
        return this;
    }

    /** Lets parameters of primitive and boxed number and boolean types take converted text. */
    public CommandRouterBuilder addGeneralValueConverters() {
        mGeneralConverters = true;
        return this;
    }

    public CommandRouter build() {
        return new CommandRouter(mDriver, mHandlers, mGeneralConverters);
    }
}
