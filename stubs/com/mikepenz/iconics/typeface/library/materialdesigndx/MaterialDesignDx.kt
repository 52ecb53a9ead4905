// Stand-in for the Iconics typeface MaterialDesignDx, which no registry serves: every "gmf_" icon
// is one plain placeholder glyph (a solid square) of a font this machine has.
package com.mikepenz.iconics.typeface.library.materialdesigndx

import com.belvetec.star.R
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface

object MaterialDesignDx : ITypeface {
    private const val PLACEHOLDER = '\u25A0'

    override val fontRes: Int
        get() = R.font.materialdesigndx_font

    override val characters: Map<String, Char>
        get() = emptyMap()

    override val mappingPrefix: String
        get() = "gmf"

    override val fontName: String
        get() = "Material Design DX placeholder"

    override val version: String
        get() = "1.0"

    override val iconCount: Int
        get() = 0

    override val icons: List<String>
        get() = emptyList()

    override val author: String
        get() = ""

    override val url: String
        get() = ""

    override val description: String
        get() = fontName

    override val license: String
        get() = ""

    override val licenseUrl: String
        get() = ""

    /**
     * Any key gives an icon here, even one the font lacks; the real typeface looks the key up in
     * its Icon enum and throws on an unknown one.
     */
    override fun getIcon(key: String): IIcon = Icon(key)

    class Icon(override val name: String) : IIcon {
        override val formattedName: String
            get() = "{$name}"

        override val character: Char
            get() = PLACEHOLDER

        override val typeface: ITypeface
            get() = MaterialDesignDx
    }
}
