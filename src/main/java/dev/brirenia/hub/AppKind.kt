/*
 * The three kinds an app row can be: PWA, APK or BUILTIN.
 */
package dev.brirenia.hub

enum class AppKind { PWA, APK, BUILTIN }
