/*
 * Forwards trace playback commands for a native rotation controller: a file path, play, pause and
 * two seeks are each passed straight to native with this object's ID, and Rotateable objects are
 * bound through the shared controller base.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.controllable.Rotateable;

/**
 * Java wrapper for native Orion class OrionTracePlayerRotater.
 *
 */
public class OrionTracePlayerRotater extends OrionControllerBase<Rotateable> {

    public OrionTracePlayerRotater() {
        super(134217732);
    }

    public void setTraceFilepath(String traceFilepath) {
        nativeSetTraceFilepath(getOrionObjectID(), traceFilepath);
    }

    public void play() {
        nativePlay(getOrionObjectID());
    }

    public void pause() {
        nativePause(getOrionObjectID());
    }

    /**
     * Position is handed to native unchanged; seekFromBegin and seekFromCurrent differ only in
     * which native call receives it.
     */
    public void seekFromBegin(int position) {
        nativeSeekFromBegin(getOrionObjectID(), position);
    }

    public void seekFromCurrent(int position) {
        nativeSeekFromCurrent(getOrionObjectID(), position);
    }

    private native void nativeSetTraceFilepath(int handle, String traceFilepath);

    private native void nativePlay(int handle);

    private native void nativePause(int handle);

    private native void nativeSeekFromBegin(int handle, int position);

    private native void nativeSeekFromCurrent(int handle, int position);

}
