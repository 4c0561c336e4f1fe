package dev.dalravex.chibifiles

/** Thrown when an archive needs a password; [wrong] is true when the supplied one was rejected. */
class NeedPasswordException(val wrong: Boolean) : Exception(
    if (wrong) T.s(R.string.s_065) else T.s(R.string.s_066),
)
