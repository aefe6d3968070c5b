/*
 * Holds an immutable name, link and link type that can travel through a Parcel. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.drarivex.contentbase.ui.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class Link implements Parcelable
{
    private final String mName;
    private final String mLink;
    private final LinkType mLinkType;

    public enum LinkType
    {
        HASHTAG,
        MENTION,
        URL
    }

    /**
     * Private, so instances come only from the Parcel constructor via CREATOR.
     */
    private Link(String name, String link, LinkType linkType)
    {
        mName = name;
        mLink = link;
        mLinkType = linkType;
    }

    private Link(Parcel in)
    {
        // Reads in the order writeToParcel writes: name, link, then the enum as a Serializable.
        this(in.readString(), in.readString(), (LinkType) in.readSerializable());
    }

    public String getName()
    {
        return mName;
    }

    public String getLink()
    {
        return mLink;
    }

    public LinkType getLinkType()
    {
        return mLinkType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mName);
        out.writeString(mLink);
        // The enum is written as a Serializable, which the readSerializable cast in the Parcel
        // constructor relies on.
        out.writeSerializable(mLinkType);
    }

    public static final Parcelable.Creator<Link> CREATOR
            = new Parcelable.Creator<Link>()
    {
        public Link createFromParcel(Parcel in)
        {
            return new Link(in);
        }

        public Link[] newArray(int size)
        {
            return new Link[size];
        }
    };
}
