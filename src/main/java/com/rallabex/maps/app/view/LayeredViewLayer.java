package com.rallabex.maps.app.view;

import android.graphics.Canvas;
import android.os.Bundle;

/**
 * A map layer drawn by LayeredView in insertion order, later layers over earlier ones.
 */
public interface LayeredViewLayer {
    //Отрисовка слоя
    void draw(Canvas canvas, int zoom, int offsetX, int offsetY);
    //Обновление слоя при смене уровня масштабирования
    void updateZoom(int zoom);

    void reset();
    //Название слоя
    String getTitle();
    //Сообщаем слою о существующих границах отображения
    void setMeasure(int width, int height);
    //Уточнить видимость слоя
    boolean isVisible();

    void setVisibility(boolean isVisible);

    void switchVisibility();

    void saveInstanceState(Bundle state);
}
