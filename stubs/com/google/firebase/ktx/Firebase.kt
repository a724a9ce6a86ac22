/* Stand-in for Firebase's Kotlin entry point (the -ktx artifacts are not served): only what this project calls. */
package com.google.firebase.ktx

object Firebase
