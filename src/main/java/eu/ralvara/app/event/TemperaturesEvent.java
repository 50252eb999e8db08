/*
 * Carries one Temperatures object, given at construction and returned unchanged by the getter; the
 * class has no other state.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Temperatures;

public class TemperaturesEvent
{
    private Temperatures temperatures;

    public TemperaturesEvent(Temperatures temperatures)
    {
        this.temperatures = temperatures;
    }

    public Temperatures getTemperatures()
    {
        return temperatures;
    }
}
