/*
 * Stand-in for the MSA OAID SDK's native library libmsaoaidsec.so, which CakeApplication loads at
 * start. The Java side of the stand-in (com.bun.miitmdid in stubs/) needs no native code, so this
 * library only has to exist for System.loadLibrary("msaoaidsec") to succeed.
 */
int msaoaidsec_stand_in(void) { return 0; }
