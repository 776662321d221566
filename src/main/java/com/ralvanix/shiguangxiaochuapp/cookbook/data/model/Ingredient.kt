/*
 * Holds one ingredient's name, amount and type, all required strings.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class Ingredient(val name: String, val amount: String, val type: String)
