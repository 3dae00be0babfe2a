package com.evvera.common.utils.obfuscation;

/**
 * The same PasswordDeobfuscator under the package name some callers use.
 */
public class PasswordDeobfuscator extends com.evvera.common.utils.crypto.PasswordDeobfuscator {
}
