/*
 * Fills one quote-list row, made of name, latest price, change and amount cells, from the bound
 * model's stock, and colours it. bindData uses the model's changeDisplayType to choose between an
 * absolute change and a percentage. It uses amountDisplayType, with values 0 to 3, to choose what
 * the amount cell shows. Decimal places come from the stock type's digit count and fall back to 2.
 * Colours follow the sign of the parsed change and switch to choutitextcolor for a zero price. The
 * price cell gets a limit highlight when it equals the high or low limit.
 */
package com.wellebex.quote.holder;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.wellebex.business.hswidget.AutofitTextView;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.network.H5DataCenter;
import com.wellebex.common.utils.ColorUtils;
import com.wellebex.common.utils.Tool;
import com.wellebex.quote.R;
import com.wellebex.quote.model.QuoteListModel;
import com.wellebex.widget.adapter.RLayout;
import com.wellebex.widget.adapter.RViewHolder;
import com.wellebex.winner.skin_module.SkinManager;

/**
 * Row layout for this holder. The constructor looks up four AutofitTextView ids inside it, so
 * those ids must exist there or the lookups return null and binding fails.
 */
@RLayout(layoutName = "quote_list_item_layout")
public class QuoteListViewHolder extends RViewHolder<QuoteListModel> {

    /**
     * Kept so the skin can be applied to the whole row on each bind.
     */
    private View itemView;
    private AutofitTextView stockNameView;
    private AutofitTextView newPriceView;
    private AutofitTextView riskView;
    private AutofitTextView amountView;

    public QuoteListViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        stockNameView = (AutofitTextView) itemView.findViewById(R.id.stock_name);
        newPriceView = (AutofitTextView) itemView.findViewById(R.id.stock_new_price);
        riskView = (AutofitTextView) itemView.findViewById(R.id.stock_risk);
        amountView = (AutofitTextView) itemView.findViewById(R.id.stock_amount);
    }

    /**
     * Reads everything from the inherited data field, so that field must be assigned before this
     * runs.
     */
    @Override
    public void bindData() {
        // 设置换肤
        SkinManager.getInstance().applySkinToView(itemView);
        stockNameView.setText(data.stock.getStockName());

        // Some stock types show their code in place of the name. Any exception from the type check
        // is swallowed and leaves the name set above.
        try {
            if (Tool.isCodeAsNameType(data.stock.getStockTypeCode())) {
                stockNameView.setText(data.stock.getCode());
            }
        } catch (Exception e) {

        }

        // Decimal places for the price and the absolute change: 2 when the stock or its code info
        // is missing, otherwise the count H5DataCenter gives for the stock type.
        int digit;
        if (this.data.stock == null || this.data.stock.getmCodeInfoNew() == null) {
            digit = 2;
        } else {
            digit = H5DataCenter.getInstance().getDecimalDigits(this.data.stock.getmCodeInfoNew().getStockTypeCode());
        }

        // The price is kept as text for formatting and limit matching, and as a double for the
        // zero checks, where 0 means no quote.
        String zuoJie = this.data.stock.getNewPriceStr();

        double zuojieFoDou = data.stock.getNewPrice();
        newPriceView.setText(Tool.formatDecimal(digit, (zuoJie)));

        // The sign of this value picks the colours below. It stays 0, the flat colour, when the
        // up/down text is not a float, and the foreign-stock branch replaces it with px_change.
        float risePer = 0f;
        if (Tool.isFloatNumber(data.stock.getUpDownNum())) {
            risePer = Float.parseFloat(data.stock.getUpDownNum());
        }

        // Display type 0 shows the absolute change with the price's digit count. Any other value
        // shows a percentage with 2 decimals.
        if (data.changeDisplayType == 0) {

            // Prev-close-rate types and ordinary types print getUpDownNum directly. Foreign types
            // read the separate foreign quote and show '--' in both cells when it is absent.
            if (data.stock.getmCodeInfoNew() != null && Tool.isPrevCloseRateType(data.stock.getmCodeInfoNew().getStockTypeCode())) {
                riskView.setText(Tool.formatDecimal(digit, data.stock.getUpDownNum()));
            } else if (data.stock.getmCodeInfoNew() != null && Tool.isForeignStockType(data.stock.getmCodeInfoNew().getStockTypeCode())) {
                if (data.stock.getOtherForienStock() != null) {
                    risePer = data.stock.getOtherForienStock().getPx_change();
                    riskView.setText(Tool.formatDecimal(digit, "" + risePer));
                } else {
                    riskView.setText("--");
                    newPriceView.setText("--");
                }
            } else {
                if (Tool.isNumber(data.stock.getUpDownNum())) {
                    if (data.stock.getmCodeInfoNew() != null && Tool.isCodeAsNameType(data.stock.getmCodeInfoNew().getStockTypeCode())) {
                        riskView.setText(Tool.formatDecimal(digit, data.stock.getUpDownNum()));
                    } else {
                        riskView.setText(Tool.formatDecimal(digit, data.stock.getUpDownNum()));
                    }
                } else {
                    riskView.setText(Tool.formatDecimal(digit, "" + data.stock.getUpDownNum()));
                }
            }


            // Overrides the text written above, so a zero price shows '--' for both price and
            // change. This only applies in display type 0, because the percentage path has its own
            // zero checks.
            if (zuojieFoDou == 0) {
                riskView.setText("--");
                newPriceView.setText("--");
            }

        } else {

            // Percentage against the previous close. For example, a new price of 10.5 and a
            // previous close of 10 give (10.5 - 10) / 10 * 100 = 5, formatted to 2 decimals. An
            // invalid or zero new price shows '--'.
            if (data.stock.getmCodeInfoNew() != null && Tool.isPrevCloseRateType(data.stock.getmCodeInfoNew().getStockTypeCode())) {
                // 根据昨收价计算涨跌幅
                if (Tool.isInvalidPrice(data.stock.getNewPrice())) {
                    riskView.setText("--");
                } else {
                    if (data.stock.getNewPrice() == 0) {
                        riskView.setText("--");
                    } else {
                        riskView.setText(Tool.formatDecimal(2, "" + ((data.stock.getNewPrice() - data.stock.getPrevClosePrice()) / data.stock.getPrevClosePrice() * 100)));
                    }
                }
            } else if (data.stock.getmCodeInfoNew() != null && Tool.isForeignStockType(data.stock.getmCodeInfoNew().getStockTypeCode())) {
                // The foreign change rate is a fraction and is scaled by 100, so 0.0123 becomes
                // 1.23 before formatting.
                if (data.stock.getOtherForienStock() != null) {
                    riskView.setText(Tool.formatDecimal(2, "" + (data.stock.getOtherForienStock().getPx_change_rate() * 100)));
                }
            } else {
                // Other types show the server-supplied percentage text, but only when it is
                // numeric.
                if (Tool.isNumber(data.stock.getAnyPersent())) {
                    riskView.setText(Tool.formatDecimal(2, data.stock.getAnyPersent()));
                }
            }
        }

        // Colour follows the sign of risePer and not the displayed text, so in percentage mode the
        // colour still tracks the up/down number.
        if (risePer > 0) {
            riskView.setTextColor(ColorUtils.getRiseColor());
            newPriceView.setTextColor(ColorUtils.getRiseColor());
        }

        if (risePer == 0) {
            riskView.setTextColor(ColorUtils.getFlatColor());
            newPriceView.setTextColor(ColorUtils.getFlatColor());
        }
        if (risePer < 0) {
            riskView.setTextColor(ColorUtils.getFallColor());
            newPriceView.setTextColor(ColorUtils.getFallColor());
        }

        // Set after the sign colours, so a zero price ends up in choutitextcolor whatever the
        // change sign.
        if (zuojieFoDou == 0) {
            riskView.setTextColor(ColorUtils.getColor(R.color.choutitextcolor));
            newPriceView.setTextColor(ColorUtils.getColor(R.color.choutitextcolor));
        }

        String chiCangNum = "" + data.stock.getChiCang();

        // Amount type 0 shows getChiCang with a unit and 2 decimals. The font drops to
        // font_smaller when the formatted text is longer than 6 characters, and is set back to
        // font_small otherwise.
        if (data.amountDisplayType == 0) {
            if (Tool.isEmpty(chiCangNum) || (chiCangNum).endsWith("--")) {
                amountView.setText("--");
            } else {

                amountView.setText(Tool.formatWithUnit(Double.parseDouble(((chiCangNum))), 2));
                if (Tool.formatWithUnit(Double.parseDouble(((chiCangNum))), 2).length() > 6) {
                    amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            HsConfiguration.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.font_smaller));
                } else {
                    amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            HsConfiguration.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.font_small));
                }
            }
        }

        // Amount type 1: foreign types use the foreign quote's business_amount and show '--' when
        // the quote is missing or the value is '0' or '--'. Other types use getAmount, where '0'
        // or '--' is shown as '0'.
        if (data.amountDisplayType == 1) {

            if (data.stock.getmCodeInfoNew() != null && Tool.isForeignStockType(data.stock.getmCodeInfoNew().getStockTypeCode())) {
                if (data.stock.getOtherForienStock() == null) {
                    amountView.setText("--");
                } else {
                    if ("0".equals(data.stock.getOtherForienStock().getBusiness_amount())
                            || "--".equals(data.stock.getOtherForienStock().getBusiness_amount())) {
                        amountView.setText("--");
                    } else {
                        amountView.setText(Tool.formatWithUnit(Double.parseDouble("" + data.stock.getOtherForienStock().getBusiness_amount()), 2));
                        if (Tool.formatWithUnit(Double.parseDouble("" + data.stock.getOtherForienStock().getBusiness_amount()), 2).length() > 6) {
                            amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    HsConfiguration.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.font_smaller));
                        } else {
                            amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    HsConfiguration.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.font_small));
                        }
                    }
                }
            } else {
                if ("0".equals(data.stock.getAmount()) || "--".equals(data.stock.getAmount())) {
                    amountView.setText("0");
                } else {
                    amountView.setText(Tool.formatWithUnit(Double.parseDouble((data.stock.getAmount())), 2));
                    if (Tool.formatWithUnit(Double.parseDouble((data.stock.getAmount())), 2).length() > 6) {
                        amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                HsConfiguration.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.font_smaller));
                    } else {
                        amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                HsConfiguration.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.font_small));
                    }
                }
            }
        }

        String riZengNum = data.stock.getRiZeng();

        // Amount type 2 shows getRiZeng with a unit and 2 decimals. Empty text, or text ending in
        // '--', shows '--'.
        if (data.amountDisplayType == 2) {
            if (Tool.isEmpty(riZengNum) || (riZengNum).endsWith("--")) {
                amountView.setText("--");
            } else {
                amountView.setText("" + Tool.formatWithUnit(Double.parseDouble(((riZengNum))), 2));
            }
        }

        // Amount type 3 is the percent change of getChiCang against getZuoChiCangLiang. For
        // example, 1100 against 1000 gives (1100 - 1000) / 1000.0 * 100 = 10, shown to 2 decimals.
        // A zero on either side shows '--', which also keeps the division away from zero.
        if (data.amountDisplayType == 3) {
            if (data.stock.getChiCang() == 0 || data.stock.getZuoChiCangLiang() == 0) {
                amountView.setText("--");
            } else {
                amountView.setText(Tool.formatDouble((data.stock.getChiCang() - data.stock.getZuoChiCangLiang()) / ((double) data.stock.getZuoChiCangLiang()) * 100, 2));
            }
        }

        // 设置换肤
        SkinManager.getInstance().applySkinToView(itemView);

        // Runs after the second skin pass, so the limit colours are set last. Both prices are
        // formatted to the same digit count before the text comparison, so they are rounded alike,
        // and a zero price is never highlighted. The high limit is checked first, then the low
        // limit, each giving its own background with white text; any other price gets the normal
        // price background.
        if (zuojieFoDou != 0 && Tool.formatDecimal(digit, zuoJie).equals(Tool.formatDecimal(digit, "" + data.stock.getM_highLimmitPirce()))) {
            newPriceView.setBackgroundColor(ColorUtils.getHighLimitBgColor());
            newPriceView.setTextColor(Color.WHITE);
        } else if (zuojieFoDou != 0 && Tool.formatDecimal(digit, zuoJie).equals(Tool.formatDecimal(digit, "" + data.stock.getM_LowLimmitPirce()))) {
            newPriceView.setBackgroundColor(ColorUtils.getLowLimitBgColor());
            newPriceView.setTextColor(Color.WHITE);
        } else {
            newPriceView.setBackgroundColor(ColorUtils.getPriceBgColor());
        }

    }
}
