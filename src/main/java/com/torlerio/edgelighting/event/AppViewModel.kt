/*
 * Declares a ViewModel subclass that adds no fields or methods.
 */
package com.torlerio.edgelighting.event

import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel()
