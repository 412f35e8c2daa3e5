/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.syretro.mbm

class `Decision$$ExternalSyntheticBackport0`
