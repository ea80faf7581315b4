package app.draletro.ide

/** Байт → две шестнадцатеричные цифры. */
internal object ByteToHex : (Byte) -> CharSequence {
    /**
     * Bytes are formatted as lowercase two-digit hex, so a negative byte such as -1 becomes "ff".
     */
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
