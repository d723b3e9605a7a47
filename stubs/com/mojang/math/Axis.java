// Stand-in for Minecraft's Axis (the game can't be had here): only what this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis that makes rotations about itself. */
@FunctionalInterface
public interface Axis {
    /** ZP: about +z */
    Axis f_252403_ = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));
    /** YP: about +y */
    Axis f_252436_ = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));

    /** rotationDegrees: a counter-clockwise turn of the given degrees about this axis */
    Quaternionf m_252977_(float degrees);
}
