/*
 * Client-side receiver for realm packets. Each callback passes its message straight to the static
 * holder of that state: the choice screen, realm state, command screen or possession.
 */
package ru.elnofen.core.client;

import ru.elnofen.core.realm.RealmNet;

/** Клиентский приёмник realm-пакетов: вопросы, состояние реалма и приказов, possession. */
public final class RealmClientSink implements RealmNet.ClientSink {
    @Override
    public void question(RealmNet.S2CQuestion msg) {
        ChoiceScreen.show(msg);
    }

    @Override
    public void realmState(RealmNet.S2CRealmState msg) {
        ClientRealmState.apply(msg);
    }

    @Override
    public void commandState(RealmNet.S2CCommandState msg) {
        CommandScreen.apply(msg);
    }

    @Override
    public void orderAck(RealmNet.S2COrderAck msg) {
        CommandScreen.ack(msg);
    }

    @Override
    public void possession(RealmNet.S2CPossession msg) {
        PossessionClient.apply(msg);
    }
}
