// Stand-in for Klaxon's TokenType (com.beust.klaxon), which Klaxon 5 no longer holds.
package com.beust.klaxon

/**
 * The kinds of token the Klaxon lexer reads.
 */
enum class TokenType {
    VALUE,
    LEFT_BRACE,
    RIGHT_BRACE,
    LEFT_BRACKET,
    RIGHT_BRACKET,
    COMMA,
    COLON,
    EOF
}
