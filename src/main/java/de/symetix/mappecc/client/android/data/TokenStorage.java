/*
 * Recovers the plain authentication token from the encrypted token and username held in
 * ConfigParams. The token is decrypted with a key derived from the username, falling back to an
 * older key derivation. A failure of both is recorded as the next token request reason.
 */
package de.symetix.mappecc.client.android.data;

import android.util.Log;

import de.symetix.mappecc.client.android.auth.AuthKey;
import de.symetix.mappecc.contract.TokenRequestReason;
import de.symetix.mappecc.crypt.ByteEncoding;
import de.symetix.mappecc.crypt.CryptUtils;
import de.symetix.mappecc.util.StringUtils;

public class TokenStorage
{
  private static TokenStorage INSTANCE;
  private static final String LOGTAG = TokenStorage.class.getSimpleName();

  public static TokenStorage instance()
  {
    if (INSTANCE == null)
    {
      INSTANCE = new TokenStorage();
    }
    return INSTANCE;
  }

  /**
   * Returns null when the token or username is missing or empty, or when decryption fails. The
   * failure also stores TOKEN_DECRYPTION_FAILED so the next token request reports it.
   */
  public String restoreToken(ConfigParams configParams)
  {
    String encryptedToken = configParams.getString(AuthKey.TOKEN);
    String username = configParams.getString(AuthKey.USERNAME);
    if (!StringUtils.isNullOrEmpty(encryptedToken) && !StringUtils.isNullOrEmpty(username))
    {
      try
      {
        return decryptToken(username, encryptedToken);
      }
      catch (Exception e)
      {
        Log.i(LOGTAG, "Token couldn't be decrypted. This should have been detected earlier.", e);
        configParams.setTokenRequestReason(TokenRequestReason.TOKEN_DECRYPTION_FAILED);
      }
    }
    return null;
  }

  /**
   * A failure with the current key triggers one retry with the deprecated key; if that also fails,
   * its exception propagates to the caller.
   */
  public String decryptToken(String username, String encryptedToken) throws CryptUtils.CryptoException
  {
    String token;
    try
    {
      token = CryptUtils.decrypt(CryptUtils.createKey(username), encryptedToken, ByteEncoding.Hex);
    }
    catch (Exception e)
    {
      Log.w(LOGTAG, "Couldn't decrypt token. Will retry with pre 1.3 key algorithm.", e);
      token = CryptUtils.decrypt(CryptUtils.createKeyDeprecated(username), encryptedToken, ByteEncoding.Hex);
    }
    return token;
  }

}
