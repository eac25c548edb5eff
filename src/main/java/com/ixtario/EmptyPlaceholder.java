package com.ixtario;

/**
 * Empty placeholder class with no members.
 */
class EmptyPlaceholder {
}
