/*
 * Maps a message's delivery status and read state to the check, arrow or error symbols shown
 * beside it, with an optional color. iconsFor returns one of several shared arrays, and getColor
 * resolves a constant's color role once and caches it on that enum constant.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;

import com.sellerio.lib.R;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.Preconditions;

enum StatusIcon {
	CHECK_GREY("\u2714", null),
	CHECK_COLOR("\u2714", ColorRole.ACTIVE),
	ARROW("\u279d", null),
	ERROR("\u2718", ColorRole.NEGATIVE);

	private final String symbol;
	private final ColorRole colorRole;
	/**
	 * Filled on the first getColor and kept, so later context or ThemeColorizer values are not
	 * read.
	 */
	private Integer cachedColor;
	private static final StatusIcon[] arrowIcons = new StatusIcon[]{ARROW};
	private static final StatusIcon[] greyCheckIcons = new StatusIcon[]{CHECK_GREY};
	private static final StatusIcon[] doubleGreyCheckIcons = new StatusIcon[]{CHECK_GREY, CHECK_GREY};
	private static final StatusIcon[] doubleColorCheckIcons = new StatusIcon[]{CHECK_COLOR, CHECK_COLOR};
	private static final StatusIcon[] errorIcons = new StatusIcon[]{ERROR};
	private static final StatusIcon[] noIcons = new StatusIcon[0];

	StatusIcon(String symbol, ColorRole color) {
		this.symbol = Preconditions.checkNotNull(symbol);
		this.colorRole = color;
	}

	public static StatusIcon[] iconsFor(String status, String readState) {
		StatusIcon[] statuses;
		// A read state of out_read overrides any status.
		if ("out_read".equals(readState)) {
			statuses = doubleColorCheckIcons;
		} else {
			// A null status throws NullPointerException in the string switch; unknown statuses get
			// the empty array.
			switch (status) {
			case "pending":
			case "queued":
				statuses = arrowIcons;
				break;
			case "sent":
				statuses = greyCheckIcons;
				break;
			case "delivered":
				statuses = doubleGreyCheckIcons;
				break;
			case "prepare_failed":
			case "delivery_failed":
				statuses = errorIcons;
				break;
			default:
				statuses = noIcons;
				break;
			}
		}
		return statuses;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Returns null for CHECK_GREY and ARROW, which have no color role.
	 */
	public Integer getColor(Context context, ThemeColorizer colors) {
		Integer result;
		if (colorRole != null) {
			if (cachedColor == null) {
				cachedColor = resolveColor(colorRole, context, colors);
			}
			result = cachedColor;
		} else {
			result = null;
		}
		return result;
	}

	private int resolveColor(ColorRole colorType, Context context, ThemeColorizer colors) {
		int result;
		switch (colorType) {
		case NEGATIVE:
			result = AndroidCompat.getColorCompat(context, R.color.sf__negative);
			break;
		case ACTIVE:
			result = colors.getSecondaryColor();
			break;
		default:
			// Not reached by the two current roles.
			throw new UnsupportedOperationException("unknown color id");
		}
		return result;
	}

}
