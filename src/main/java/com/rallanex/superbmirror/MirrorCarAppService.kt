/*
 * Gives the car host its entry point, and each session it opens gets a new MirrorSession.
 */
package com.rallanex.superbmirror

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** The service that the car host binds; each session shows MirrorCarScreen. */
class MirrorCarAppService : CarAppService() {

    /**
     * Every host package is accepted without being checked.
     */
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = MirrorSession()
}

class MirrorSession : Session() {

    /**
     * The start intent is not read.
     */
    override fun onCreateScreen(intent: Intent): Screen = MirrorCarScreen(carContext)
}
