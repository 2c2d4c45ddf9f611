package com.melbelix.pro;

/**
 * Этот класс предоставляет синтетические данные по одометру для демонстрационного режима.
 *
 */
public class DemoOdometryProvider implements OdometerService.IOdometryProvider {

    /**
     * One shared instance, created lazily without synchronization. The context argument is
     * ignored.
     */
    static private DemoOdometryProvider instance = null;

    final int PAUSE = 100; // имитационная пауза в 0.1 сек

    // скорость в км/час

    volatile int speed = 0;

    public DemoOdometryProvider() {
    }

    public static OdometerService.IOdometryProvider getInstance(OdometerService context) {
        if (null == instance) {
            instance = new DemoOdometryProvider();
        }
        return instance;
    }

    @Override
    public void stop() {
        speed = 0;
    }

    @Override
    public OdometerService.IOdometryProvider.OdometryData waitForOdometryData() throws InterruptedException {

        OdometerService.IOdometryProvider.OdometryData d = new OdometerService.IOdometryProvider.OdometryData();

        Thread.sleep(PAUSE);

        d.speed = speed;
        // km covered in one pause: 60 km/h over 100 ms gives about 0.00167 km.
        d.distance = speed * PAUSE / 3600000.0;

        return d;
    }

    /**
     * Дополнительные функции для управления скоростью в демо-режиме.
     */

    public void increaseSpeed() {
        // Steps of 5, so speed stays a multiple of 5 between 0 and 300.
        if (speed < 300) // 300 км/час
            speed += 5;
    }

    public void decreaseSpeed() {
        if (speed > 0)
            speed -= 5;
    }

}
