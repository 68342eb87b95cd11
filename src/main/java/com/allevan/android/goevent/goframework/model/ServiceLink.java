package com.allevan.android.goevent.goframework.model;

import android.content.Intent;

import com.allevan.android.goevent.goframework.util.StreamingLinkParser;

/**
 * A link shown for a service: the link ready to open, its display name, the name of its icon
 * drawable and the intent that opens it (may be null).
 */
public class ServiceLink {

    private final StreamingLinkParser.StreamingService service;
    private final String link;
    private final String name;
    private final String icon;
    private final Intent intent;

    public ServiceLink(StreamingLinkParser.StreamingService service, String link, String name, String icon, Intent intent) {
        this.service = service;
        this.link = link;
        this.name = name;
        this.icon = icon;
        this.intent = intent;
    }

    public StreamingLinkParser.StreamingService getService() {
        return service;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Intent getIntent() {
        return intent;
    }
}
