package fi.solnotec.orion360.controller;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.controllable.SphereTranslatable;
import fi.solnotec.util.XmlObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;

/**
 * Drives a SphereTranslatable from waypoints read from XML. Waypoints are kept sorted by
 * timestamp, and rotation, alpha and scale are interpolated between the waypoints around a given
 * time.
 */
public class SphereWaypointController extends OrionControllerBase<SphereTranslatable>
{
    private static final String TAG = SphereWaypointController.class.getSimpleName();

    // XML tags
    private static final String XML_TAG_HOTSPOT = "scene";
    /**
     * The root element is "scene" and each waypoint is read from a "hotspot" child, whatever the
     * constant names say.
     */
    private static final String XML_TAG_WAYPOINT = "hotspot";
    private static final String XML_TAG_NAME = "name";
    private static final String XML_TAG_TITLE = "title";
    private static final String XML_TAG_URL = "url";
    private static final String XML_TAG_TIMESTAMP = "timeStamp";
    private static final String XML_TAG_SCALE = "scale";
    private static final String XML_TAG_ALPHA = "alpha";
    private static final String XML_TAG_COORD_X = "coordX";
    private static final String XML_TAG_COORD_Y = "coordY";
    private static final String XML_TAG_ACTION = "action";
    private static final String XML_TAG_ICON = "icon";

    public SphereWaypointController()
    {
        super(134217738);
    }

    public String getName()             { return mName; }
    public String getTitle()            { return mTitle; }
    public String getUrl()              { return mUrl; }

    private String mName = "";
    private String mTitle = "";
    private String mUrl = "";

    private ArrayList<Waypoint> mWaypoints = new ArrayList<Waypoint>();
    /**
     * Both stay -1 until onFinishParse, and stay -1 if no waypoint has a non-negative timestamp.
     */
    private int mFirstActiveWaypointIndex = -1;
    private int mLastActiveWaypointIndex = -1;

    @Override
    public XmlObject getXMLParser()
    {
        return new XMLParser();
    }

    /**
     * Returns true when there at least one waypoint before the given <code>timeStamp</code>
     * and <code>timeStamp</code> is in range up to the timeStamp of the last active waypoint.
     */
    public boolean isActive(float timeStamp)
    {
        boolean isActive = true;
        // A prevIndex that points at a negative-timestamp waypoint falls below
        // mFirstActiveWaypointIndex and counts as inactive.
        int prevIndex = getPrevWaypointIndex(timeStamp);

        // timestamp has to be between timestamp of first and last active waypoint
        if (prevIndex < 0 || prevIndex < mFirstActiveWaypointIndex)
            isActive = false;
        else if (prevIndex >= mLastActiveWaypointIndex)
        {
            if (prevIndex > mLastActiveWaypointIndex)
                isActive = false;
            else    // prevIndex == lastActiveWaypoint
            {
                // since prevIndex is the index of the last waypoint before the given timeStamp,
                // it has to be equal to timeStamp otherwise it's out of range.
                if (timeStamp != getWaypointAt(prevIndex).timestamp)
                    isActive = false;
            }
        }

        return isActive;
    }

    /** Returns a reference to the waypoint at the given <code>index</code>. */
    public Waypoint getWaypointAt(int index)            { return mWaypoints.get(index); }

    /**
     * Returns a reference to the waypoint right before the given timeStamp.
     * The waypoint's timestamp may be negative.
     *
     * @return The previous waypoint or <code>null</code>, if there is no such waypoint.
     *
     * @see #getPrevWaypointIndex(float)
     */
    public Waypoint getPrevWaypoint(float timeStamp)
    {
        int index = getPrevWaypointIndex(timeStamp);
        return index != -1 ? getWaypointAt(index) : null;
    }

    /**
     * Returns the index of the waypoint right before the given timeStamp.
     * Note that only waypoints with a timestamp of at least 0 are taken
     * into consideration!
     *
     * @return The index of the previous waypoint or -1, if there is no
     * such waypoint.
     */
    public int getPrevWaypointIndex(float timeStamp)
    {
        // When no non-negative waypoint lies after timeStamp, the last active waypoint is the
        // previous one (-1 if there is none).
        int index = getLastActiveWaypointIndex();
        for (int i = 0; i < mWaypoints.size(); ++i)
        {
            Waypoint waypoint = mWaypoints.get(i);
            if (waypoint.timestamp < 0)
                continue;
            // The comparison is strict, so a waypoint whose timestamp equals timeStamp is the
            // previous one. Example: timestamps [-1, 0, 2, 5] give 2 for timeStamp 2 and 0 (the
            // negative one) for timeStamp -3.
            if (timeStamp < waypoint.timestamp)
            {
                // Negative timestamps sort first, so i - 1 may name a skipped negative-timestamp
                // waypoint, or be -1 when i is 0.
                index = i - 1;
                break;
            }
        }

        return index;
    }

    /**
     * Returns a reference to the waypoint right after the given timeStamp.
     * The waypoint's timestamp is guaranteed to be non-negative!
     *
     * @return The next waypoint or <code>null</code>, if there is no such waypoint.
     *
     * @see #getNextWaypointIndex(float)
     */
    public Waypoint getNextWaypoint(float timeStamp)
    {
        int index = getNextWaypointIndex(timeStamp);
        return index != -1 ? getWaypointAt(index) : null;
    }

    /**
     * Returns the index of the waypoint right after the given timeStamp.
     * Note that only waypoints with a timestamp of at least 0 are taken
     * into consideration!
     *
     * @return The index of the next waypoint or -1, if there is no such
     * waypoint.
     */
    public int getNextWaypointIndex(float timeStamp)
    {
        int index = -1;
        for (int i = 0; i < mWaypoints.size(); ++i)
        {
            Waypoint waypoint = mWaypoints.get(i);
            if (waypoint.timestamp < 0)
                continue;
            // Uses >=, so at an exact waypoint time this returns the same index as
            // getPrevWaypointIndex.
            if (waypoint.timestamp >= timeStamp)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    public Waypoint getFirstActiveWaypoint()
    {
        Waypoint waypoint = null;
        for (Waypoint wp : mWaypoints)
        {
            if (wp.timestamp >= 0)
            {
                waypoint = wp;
                break;
            }
        }

        return waypoint;
    }

    public int getFirstActiveWaypointIndex()
    {
        int index = -1;
        for (int i = 0; i < mWaypoints.size(); ++i)
        {
            Waypoint wp = mWaypoints.get(i);
            if (wp.timestamp >= 0)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    public Waypoint getLastActiveWaypoint()
    {
        Waypoint waypoint = null;
        for (int i = mWaypoints.size() - 1; i >= 0; --i)
        {
            Waypoint wp = mWaypoints.get(i);
            if (wp.timestamp >= 0)
            {
                waypoint = wp;
                break;
            }
        }

        return waypoint;
    }

    public int getLastActiveWaypointIndex()
    {
        int index = -1;
        for (int i = mWaypoints.size() - 1; i >= 0; --i)
        {
            Waypoint wp = mWaypoints.get(i);
            if (wp.timestamp >= 0)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    public QuatF getRotationChange(float timeStamp)
    {
        Waypoint prev = getPrevWaypoint(timeStamp);
        Waypoint next = getNextWaypoint(timeStamp);

        // Null when either neighbour is missing.
        return (prev != null && next != null) ? prev.diff(next) : null;
    }

	public QuatF getRotationSlerp(float timeStamp)
	{
		Waypoint prev = getPrevWaypoint(timeStamp);
		Waypoint next = getNextWaypoint(timeStamp);

        QuatF retval = null;

		if (prev != null && next != null)
		{
			// Equal timestamps happen when timeStamp hits a waypoint exactly and prev and next are
			// the same object. The check keeps the division below from dividing by zero.
			if ((next.coordX != prev.coordX || next.coordY != prev.coordY) &&
				prev.timestamp != next.timestamp)
			{
				// Example: prev at 2, next at 5 and timeStamp 3.5 give t = 0.5.
				float t = (timeStamp - prev.timestamp) / (next.timestamp - prev.timestamp);
				retval = prev.slerp(next, t);
			}
			else
				retval = next;
		}

		return retval;
	}

    /**
     * Returns a lerped alpha value for the given timeStamp.
     *
     * @return The lerped alpha value. If one of the waypoints of the given timestamp has
     * no alpha value or if there is no previous or next waypoint, it returns null.
     */
    public Float getAlphaLerp(float timeStamp)
    {
        Waypoint prev = getPrevWaypoint(timeStamp);
        Waypoint next = getNextWaypoint(timeStamp);
        Float alphaLerp;

        // abort, if there is no previous or next waypoint
        if (prev == null || next == null)
            alphaLerp = null;
            // abort, if there is no valid alpha value
        else if (prev.alpha < 0 || next.alpha < 0)
            alphaLerp = null;
            // If alpha values are the same or there is only one value, just return that value
        else if (next.alpha == prev.alpha || prev.timestamp == next.timestamp)
            alphaLerp = next.alpha;
        else
        {
            // Example: alpha 0.2 at time 2 and 1.0 at time 6 give 0.6 at time 4.
            float t = (timeStamp - prev.timestamp) / (next.timestamp- prev.timestamp);
            alphaLerp = prev.alpha + t * (next.alpha - prev.alpha);
        }

        return alphaLerp;
    }

    /**
     * Returns a lerped scale value for the given timeStamp.
     *
     * @return The lerped scale value. If one of the waypoints of the given timestamp has
     * no scale value or if there is no previous or next waypoint, it returns null.
     */
    public Float getScaleLerp(float timeStamp)
    {
        Waypoint prev = getPrevWaypoint(timeStamp);
        Waypoint next = getNextWaypoint(timeStamp);
        Float scaleLerp;

        // abort, if there is no previous or next waypoint
        if (prev == null || next == null)
            scaleLerp = null;
            // abort, if there is no valid scale value
        else if (prev.scale < 0 || next.scale < 0)
            scaleLerp = null;
            // If scale values are the same or there is only one value, just return that value
        else if (next.scale == prev.scale || prev.timestamp == next.timestamp)
            scaleLerp = next.scale;
        else
        {
            // Example: scale 1 at time 0 and 3 at time 10 give 2 at time 5.
            float t = (timeStamp - prev.timestamp) / (next.timestamp- prev.timestamp);
            scaleLerp = prev.scale + t * (next.scale - prev.scale);
        }

        return scaleLerp;
    }

    /**
     * Pushes name, title, url and every waypoint to the native object while holding the lock.
     * Waypoints go by their current list index, so this has to run after sorting.
     */
    @Override
    public void commitNative()
    {
        int ooid = getOrionObjectID();

        lock();

        nativeSetName(ooid, mName);
        nativeSetTitle(ooid, mTitle);
        nativeSetUrl(ooid, mUrl);
        // The count is sent before the per-index waypoints.
        nativeSetWaypointCount(ooid, mWaypoints.size());

        for (int i = 0; i < mWaypoints.size(); ++i)
        {
            Waypoint wp = mWaypoints.get(i);

            nativeSetWaypoint(ooid, i, wp.coordX, wp.coordY,
                wp.timestamp, wp.alpha, wp.scale,
                wp.icon, wp.url, wp.action);
        }

        unlock();
    }

    /**
     * A rotation with its sphere coordinates and optional values. The -1 defaults mean unset: a
     * negative timestamp leaves the waypoint out of time lookups, and a negative alpha or scale
     * makes the matching lerp return null.
     */
    public static class Waypoint extends QuatF
    {
        public float coordX = -1.f;
        public float coordY = -1.f;
        public float timestamp = -1.f;
        public float alpha = -1.f;
        public float scale = -1.f;
        public String icon = "";
        public String url = "";
        public String action = "";
    }

    /**
     * Orders negative-timestamp waypoints first, equal among themselves, then the rest by
     * ascending timestamp. Collections.sort is stable, so ties keep their XML order.
     */
    public class TimestampComparator implements Comparator<Waypoint>
    {
        @Override
        public int compare(Waypoint lhs, Waypoint rhs)
        {
            int result;
            if (lhs.timestamp < 0)
                result = rhs.timestamp < 0 ? 0 : -1;
            else if (rhs.timestamp < 0)
                result = 1;
            else if (lhs.timestamp < rhs.timestamp)
                result = -1;
            else if (lhs.timestamp > rhs.timestamp)
                result = 1;
            else
                result = 0;

            return result;
        }
    }

    private class XMLParser extends XmlObject
    {
        @Override
        public void setParent(Object parent)
        {
        }

        @Override
        public XmlObject parseElement(Element element, String localName, Object parent)
        {
            // Only a "scene" root is accepted. Any other root is logged and null is returned.
            XmlObject elementParser = this;

            if (localName.equals(XML_TAG_HOTSPOT))
            {
                mName = element.getAttribute(XML_TAG_NAME);
                mTitle = element.getAttribute(XML_TAG_TITLE);
                mUrl = element.getAttribute(XML_TAG_URL);
            }
            else
            {
                Log.e(TAG, "Invalid XML content: encountered node '" + localName +
                    "', but was expecting '" + XML_TAG_HOTSPOT + "'");
                elementParser = null;
            }

            return elementParser;
        }

        @Override
        public boolean parseChild(Element element, String localName, Object parent)
        {
            boolean didBreak = false;

            try
            {
                if (localName.equals(XML_TAG_WAYPOINT))
                {
                    // A hotspot without both coordX and coordY is dropped silently. Other child
                    // tags are ignored.
                    boolean hasAllCoords = element.hasAttribute(XML_TAG_COORD_X) &&
                        element.hasAttribute(XML_TAG_COORD_Y);

                    // Waypoints without coordinates are ignored
                    if (hasAllCoords)
                    {
                        Waypoint newWaypoint = new Waypoint();
                        newWaypoint.coordX = Float.parseFloat(element.getAttribute(XML_TAG_COORD_X));
                        newWaypoint.coordY = Float.parseFloat(element.getAttribute(XML_TAG_COORD_Y));

                        if (element.hasAttribute(XML_TAG_ALPHA))
                            newWaypoint.alpha = Float.parseFloat(element.getAttribute(XML_TAG_ALPHA));
                        if (element.hasAttribute(XML_TAG_SCALE))
                            newWaypoint.scale = Float.parseFloat(element.getAttribute(XML_TAG_SCALE));
                        if (element.hasAttribute(XML_TAG_TIMESTAMP))
                            newWaypoint.timestamp = Float.parseFloat(element.getAttribute(XML_TAG_TIMESTAMP));

                        if (element.hasAttribute(XML_TAG_ICON))
                            newWaypoint.icon = element.getAttribute(XML_TAG_ICON);
                        if (element.hasAttribute(XML_TAG_ACTION))
                            newWaypoint.action = element.getAttribute(XML_TAG_ACTION);
                        if (element.hasAttribute(XML_TAG_URL))
                            newWaypoint.url = element.getAttribute(XML_TAG_URL);

                        // Added only after every numeric attribute has parsed. One bad number
                        // drops the whole waypoint through the catch below.
                        mWaypoints.add(newWaypoint);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                Logger.logE(TAG, Log.getStackTraceString(e));
            }

            return didBreak;
        }

        @Override
        public void onFinishParse()
        {
            // Sorting must come before caching the indices, since both indices refer to sorted
            // positions. commitNative comes last so native code gets the sorted order.
            Collections.sort(mWaypoints, new TimestampComparator());

            mFirstActiveWaypointIndex = getFirstActiveWaypointIndex();
            mLastActiveWaypointIndex = getLastActiveWaypointIndex();

            commitNative();
        }
    }

    private native void nativeSetName(int ooid, String name);
    private native void nativeSetTitle(int ooid, String title);
    private native void nativeSetUrl(int ooid, String url);
    private native void nativeSetWaypointCount(int ooid, int count);

    private native void nativeAddWaypoint(int ooid, float coordX, float coordY,
        float timeStamp, float alpha,	float scale,
        String iconUrl, String url, String action);

    private native void nativeClearWaypoints(int ooid);

    private native void nativeSetWaypoint(int ooid, int index, float coordX, float coordY,
        float timeStamp, float alpha,  float scale,
        String icon, String url, String action);
}
