package com.renberel.kiospasjambi.act.user;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.myuser.MyUserAddressUpdateFragment;
import com.renberel.kiospasjambi.model.Address;

/**
 * Edits the shipping address of the user (opened by the cart). Hosts MyUserAddressUpdateFragment
 * in R.id.container; the province, city and district pickers replace it there on the back stack
 * and share the Address being edited through getAddress/setAddress. The form sets RESULT_OK and
 * finishes this activity once the address is saved.
 */
public class AddressUpdateActivity extends FragmentHostActivity {

    private Address address;

    @Override
    protected Fragment createFragment() {
        return new MyUserAddressUpdateFragment();
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
