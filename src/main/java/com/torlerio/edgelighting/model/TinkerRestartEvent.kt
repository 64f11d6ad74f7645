/*
 * Declares an empty class with no fields, members or constructor parameters.
 */
package com.torlerio.edgelighting.model

class TinkerRestartEvent
