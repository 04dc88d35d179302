/*
 * Wraps a VoiceService as a two-argument function that forwards both arguments to cloudFetch.
 */
package com.ixrozo.app

import java.io.File

/** Référence de fonction vers VoiceService.cloudFetch. */
internal class CloudFetchRef(private val receiver: VoiceService) :
    Function2<String, Boolean, File?> {
    override fun invoke(t1: String, t2: Boolean): File? = receiver.cloudFetch(t1, t2)
}
