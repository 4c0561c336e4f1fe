/*
 * Eight kinds used to classify a folder or file by type.
 */
package dev.dalravex.chibifiles

enum class FileKind { FOLDER, IMAGE, VIDEO, AUDIO, DOC, APK, ARCHIVE, OTHER }
