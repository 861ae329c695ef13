/*
 * Base class for the command tests. Each test instance registers itself on the default EventBus
 * before a test and unregisters after it, and every CodelessEvent.Event posted in between lands in
 * events.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/** Collects the events that commands post, for the rule tests of the reply parsers. */
public abstract class EventRecorder {

    protected final List<CodelessEvent.Event> events = new ArrayList<>();

    /**
     * The default POSTING mode delivers on the posting thread before post returns, so events is
     * filled by the time parseResponse or onSuccess returns.
     */
    @Subscribe
    public void on(CodelessEvent.Event event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }
}
