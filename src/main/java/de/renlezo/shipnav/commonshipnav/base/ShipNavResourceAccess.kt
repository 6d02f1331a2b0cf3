/*
 * Builds string IDs for image and animation resources and supplies per-animation lookup tables.
 * Both ID kinds embed the enum constant's name behind an "i:" or "a:" prefix, so an image and an
 * animation with the same name never collide.
 */
package de.renlezo.shipnav.commonshipnav.base

import java.util.EnumMap

class ShipNavResourceAccess {
    fun createImageID(resource: Types.ImageResource):String {
        return "i:" + resource.toString()
    }

    /**
     * Appends the frame index after a second colon, so CURRENT_UP with index 3 gives
     * "a:CURRENT_UP:3".
     */
    fun createAnimationID(resource: Types.AnimationResource, index:Int):String {
        return "a:" + resource.toString() + ":" + index
    }

    /**
     * Builds a fresh map on each call, and every AnimationResource constant gets an entry.
     */
    fun createAnimationResourceFrameDurationMap(): EnumMap<Types.AnimationResource, Double> {
        val result = EnumMap<Types.AnimationResource, Double>(Types.AnimationResource::class.java)
        result[Types.AnimationResource.WATER_A] = 0.1
        result[Types.AnimationResource.CURRENT_DOWN] = 0.04
        result[Types.AnimationResource.CURRENT_LEFT] = 0.04
        result[Types.AnimationResource.CURRENT_RIGHT] = 0.04
        result[Types.AnimationResource.CURRENT_UP] = 0.04
        result[Types.AnimationResource.TARGET] = 0.15

        return result
    }


    /**
     * Only three currents have an entry. CURRENT_RIGHT, WATER_A and TARGET are absent, so a lookup
     * for them returns null.
     */
    fun createAnimationResourceRotationMap(): EnumMap<Types.AnimationResource, Double> {
        val result = EnumMap<Types.AnimationResource, Double>(Types.AnimationResource::class.java)
        result[Types.AnimationResource.CURRENT_UP] = 270.0
        result[Types.AnimationResource.CURRENT_LEFT] = 180.0
        result[Types.AnimationResource.CURRENT_DOWN] = 90.0
        return result
    }

}
