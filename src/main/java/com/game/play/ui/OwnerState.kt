/*
 * Four-valued enum, declared in order NONE, CHECKING, VERIFIED, then FAILED.
 */
package com.game.play.ui

enum class OwnerState { NONE, CHECKING, VERIFIED, FAILED }
