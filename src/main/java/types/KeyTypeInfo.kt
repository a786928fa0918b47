package types

/** A byte string: key material or an output prefix. */
class KeyTypeInfo(val data: ByteArray)
