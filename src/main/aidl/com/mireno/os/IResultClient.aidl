package com.mireno.os;

import android.os.Bundle;

oneway interface IResultClient {
    void send(int resultCode, in Bundle resultData);
}
