package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.core.fragment.TourPage

/** A page of the intro tour on the landing screen: layouts fragment_tour_intro_1 to _3. */
class IntroTour : TourPage() {

    override val screen = Screen.TOUR_INTRO

    override val title = "Intro"
}
