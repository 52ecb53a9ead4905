/*
 * Pairs a Klaxon parser status with the token type seen with it.
 */
package token.status

import com.beust.klaxon.Status
import com.beust.klaxon.TokenType

public data class TokenStatus(
    val status : Status,
    val tokenType: TokenType
)
