/*
 * Draws a grey tube over a grey bulb, then a red column whose height is the current temperature's
 * share of the range. changeUnit swaps the range between -30..50 °C and its Fahrenheit equivalent
 * -22..122, and both setters redraw.
 */
package com.selravo.thermometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selravo.thermometer.utils.Utils;

/**
 * The gauge: a tube and bulb whose red column shows the current temperature within the unit's range.
 */
public class Thermometer extends View {

    private static final float MIN_CELSIUS = -30f;

    private static final float MAX_CELSIUS = 50f;

    private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mercury = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float minTemp = MIN_CELSIUS;

    private float maxTemp = MAX_CELSIUS;

    private float currentTemp = MIN_CELSIUS;

    public Thermometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        glass.setColor(0xFFCFD8DC);
        mercury.setColor(0xFFD32F2F);
    }

    public void changeUnit(boolean celsius) {
        minTemp = celsius ? MIN_CELSIUS : Utils.celsiusToFarenheit(MIN_CELSIUS);
        maxTemp = celsius ? MAX_CELSIUS : Utils.celsiusToFarenheit(MAX_CELSIUS);
        invalidate();
    }

    public float getMinTemp() {
        return minTemp;
    }

    public void setCurrentTemp(float currentTemp) {
        this.currentTemp = currentTemp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        float bulbY = getHeight() - radius;
        float tubeHeight = bulbY - radius;
        // Clamped to 0..1 so readings outside the range fill the tube or leave it empty; in
        // Celsius, 10 gives (10 + 30) / 80 = 0.5.
        float level = Math.max(0f, Math.min(1f, (currentTemp - minTemp) / (maxTemp - minTemp)));

        canvas.drawRect(centerX - radius / 2, 0, centerX + radius / 2, bulbY, glass);
        canvas.drawCircle(centerX, bulbY, radius, glass);
        // The column top moves from tubeHeight at level 0, the top of the bulb, up to 0 at level
        // 1; in a 200 × 800 view, radius 25, bulbY 775 and level 0.5 put it at 375.
        canvas.drawRect(centerX - radius / 4, tubeHeight * (1 - level), centerX + radius / 4, bulbY, mercury);
        canvas.drawCircle(centerX, bulbY, radius * 3 / 4, mercury);
    }
}
