package com.solmetor.stringresources;

public final class R {

    public static final class string {
        public static final int dispatch=0x7f11033e;

        public static final int dlc_check_data=0x7f11033f;

        public static final int dlc_control_failed=0x7f110340;

        public static final int dlc_control_failed_dc_old=0x7f110341;

        public static final int dlc_control_interval=0x7f110342;

        public static final int dlc_control_state=0x7f110343;

        public static final int dlc_control_successful=0x7f110344;

        public static final int dlc_date=0x7f110345;

        public static final int dlc_days=0x7f110346;

        public static final int dlc_days_to_check_part1=0x7f110347;

        public static final int dlc_days_to_check_part2=0x7f110348;

        public static final int dlc_driver=0x7f110349;

        public static final int dlc_due_soon=0x7f11034a;

        public static final int dlc_due_today=0x7f11034b;

        public static final int dlc_due_today_short=0x7f11034c;

        public static final int dlc_last_control=0x7f11034d;

        public static final int dlc_next_control=0x7f11034e;

        public static final int dlc_nfc_deactivated=0x7f11034f;

        public static final int dlc_no_driverid=0x7f110350;

        public static final int dlc_no_nfc_device=0x7f110351;

        public static final int dlc_no_tag_on_server=0x7f110352;

        public static final int dlc_overdue=0x7f110353;

        public static final int dlc_overdue_days=0x7f110354;

        public static final int dlc_show_nfc_tag=0x7f110355;

        public static final int dlc_since=0x7f110356;

        public static final int dlc_sysnote_msg_check_in_few_days_part_1=0x7f110357;

        public static final int dlc_sysnote_msg_check_in_few_days_part_2=0x7f110358;

        public static final int dlc_sysnote_msg_check_today_part1=0x7f110359;

        public static final int dlc_sysnote_msg_check_today_part2=0x7f11035a;

        public static final int dlc_sysnote_msg_check_today_part_1=0x7f11035b;

        public static final int dlc_sysnote_msg_check_today_part_3=0x7f11035c;

        public static final int dlc_sysnote_msg_check_today_part_4=0x7f11035d;

        public static final int dlc_sysnote_msg_check_today_part_5=0x7f11035e;

        public static final int dlc_sysnote_msg_check_today_part_6=0x7f11035f;

        public static final int dlc_sysnote_msg_dlc_expired_part_1=0x7f110360;

        public static final int dlc_sysnote_msg_dlc_expired_part_2=0x7f110361;

        public static final int dlc_sysnote_msg_dlc_expired_part_3=0x7f110362;

        public static final int docs_not_available=0x7f110363;

        public static final int done=0x7f110364;

        public static final int door_lock_warning=0x7f110365;

        public static final int door_number_1=0x7f110366;

        public static final int door_number_2=0x7f110367;

        public static final int door_number_3=0x7f110368;

        public static final int door_state_short_closed=0x7f110369;

        public static final int door_state_short_open=0x7f11036a;

        public static final int dor_status_closed=0x7f11036b;

        public static final int dor_status_open=0x7f11036c;

        public static final int driver=0x7f11036d;

        public static final int driver_signature=0x7f11036e;

        public static final int driving_speed=0x7f11036f;

        public static final int driving_speed_unit=0x7f110370;

        public static final int driving_time_remaining=0x7f110371;

        public static final int drv_times_block_work_used=0x7f110372;

        public static final int drv_times_drv_work_today_left=0x7f110373;

        public static final int drvname_reset_hint=0x7f110374;

        public static final int drvtask_ccg_stdmsg=0x7f110375;

        public static final int drvtask_ccg_stdmsg_addtext=0x7f110376;

        public static final int drvtask_ccg_stdmsg_done=0x7f110377;

        public static final int drvtask_ccg_stdmsg_label_type=0x7f110378;

        public static final int drvtask_ccg_stdmsg_type_0=0x7f110379;

        public static final int drvtask_ccg_stdmsg_type_1=0x7f11037a;

        public static final int drvtask_ccg_stdmsg_type_10=0x7f11037b;

        public static final int drvtask_ccg_stdmsg_type_11=0x7f11037c;

        public static final int drvtask_ccg_stdmsg_type_2=0x7f11037d;

        public static final int drvtask_ccg_stdmsg_type_3=0x7f11037e;

        public static final int drvtask_ccg_stdmsg_type_4=0x7f11037f;

        public static final int drvtask_ccg_stdmsg_type_5=0x7f110380;

        public static final int drvtask_ccg_stdmsg_type_6=0x7f110381;

        public static final int drvtask_ccg_stdmsg_type_7=0x7f110382;

        public static final int drvtask_ccg_stdmsg_type_8=0x7f110383;

        public static final int drvtask_ccg_stdmsg_type_9=0x7f110384;

        public static final int drvtask_cg_ac_kb=0x7f110385;

        public static final int drvtask_cg_ac_kb_1=0x7f110386;

        public static final int drvtask_cg_ac_kb_2=0x7f110387;

        public static final int drvtask_cg_ac_kb_3=0x7f110388;

        public static final int drvtask_cg_ac_kb_4=0x7f110389;

        public static final int drvtask_cg_ac_kb_desc=0x7f11038a;

        public static final int drvtask_cg_acdc_az=0x7f11038b;

        public static final int drvtask_cg_acdc_az_1=0x7f11038c;

        public static final int drvtask_cg_acdc_az_2=0x7f11038d;

        public static final int drvtask_cg_acdc_az_3=0x7f11038e;

        public static final int drvtask_cg_acdc_az_4=0x7f11038f;

        public static final int drvtask_cg_acdc_az_5=0x7f110390;

        public static final int drvtask_cg_acdc_az_desc=0x7f110391;

        public static final int drvtask_cg_acdc_fg=0x7f110392;

        public static final int drvtask_cg_acdc_fg_1=0x7f110393;

        public static final int drvtask_cg_acdc_fg_2=0x7f110394;

        public static final int drvtask_cg_acdc_fg_3=0x7f110395;

        public static final int drvtask_cg_acdc_fg_desc=0x7f110396;

        public static final int drvtask_cg_acdc_sm=0x7f110397;

        public static final int drvtask_cg_acdc_sm_1=0x7f110398;

        public static final int drvtask_cg_acdc_sm_2=0x7f110399;

        public static final int drvtask_cg_acdc_sm_3=0x7f11039a;

        public static final int drvtask_cg_acdc_sm_4=0x7f11039b;

        public static final int drvtask_cg_acdc_sm_5=0x7f11039c;

        public static final int drvtask_cg_acdc_sm_desc=0x7f11039d;

        public static final int drvtask_cg_acdc_tz=0x7f11039e;

        public static final int drvtask_cg_acdc_tz_1=0x7f11039f;

        public static final int drvtask_cg_acdc_tz_2=0x7f1103a0;

        public static final int drvtask_cg_acdc_tz_3=0x7f1103a1;

        public static final int drvtask_cg_acdc_tz_4=0x7f1103a2;

        public static final int drvtask_cg_acdc_tz_5=0x7f1103a3;

        public static final int drvtask_cg_acdc_tz_6=0x7f1103a4;

        public static final int drvtask_cg_acdc_tz_desc=0x7f1103a5;

        public static final int drvtask_cg_dc_fu=0x7f1103a6;

        public static final int drvtask_cg_dc_fu_1=0x7f1103a7;

        public static final int drvtask_cg_dc_fu_2=0x7f1103a8;

        public static final int drvtask_cg_dc_fu_3=0x7f1103a9;

        public static final int drvtask_cg_dc_fu_desc=0x7f1103aa;

        public static final int drvtask_cg_desc_Fault=0x7f1103ab;

        public static final int drvtask_cg_dropdown_0=0x7f1103ac;

        public static final int drvtask_cg_dropdown_jn_1=0x7f1103ad;

        public static final int drvtask_cg_dropdown_jn_2=0x7f1103ae;

        public static final int drvtask_cg_dropdown_ok_1=0x7f1103af;

        public static final int drvtask_cg_dropdown_ok_2=0x7f1103b0;

        public static final int drvtask_done=0x7f1103b1;

        public static final int drvtask_donecode=0x7f1103b2;

        public static final int drvtask_doneproblems=0x7f1103b3;

        public static final int drvtask_lc_ac_fa=0x7f1103b4;

        public static final int drvtask_lc_ac_fa1=0x7f1103b5;

        public static final int drvtask_lc_ac_fa2=0x7f1103b6;

        public static final int drvtask_lc_ac_fa3=0x7f1103b7;

        public static final int drvtask_lc_ac_fa4=0x7f1103b8;

        public static final int drvtask_lc_ac_fa5=0x7f1103b9;

        public static final int drvtask_lc_ac_fa6=0x7f1103ba;

        public static final int drvtask_lc_ac_fa7=0x7f1103bb;

        public static final int drvtask_lc_ac_fa8=0x7f1103bc;

        public static final int drvtask_lc_ac_fa_desc=0x7f1103bd;

        public static final int drvtask_lc_ac_fd=0x7f1103be;

        public static final int drvtask_lc_ac_fd1=0x7f1103bf;

        public static final int drvtask_lc_ac_fd2=0x7f1103c0;

        public static final int drvtask_lc_ac_fd3=0x7f1103c1;

        public static final int drvtask_lc_ac_fd4=0x7f1103c2;

        public static final int drvtask_lc_ac_fd5=0x7f1103c3;

        public static final int drvtask_lc_ac_fd6=0x7f1103c4;

        public static final int drvtask_lc_ac_fd_desc=0x7f1103c5;

        public static final int drvtask_lc_ac_fs=0x7f1103c6;

        public static final int drvtask_lc_ac_fs1=0x7f1103c7;

        public static final int drvtask_lc_ac_fs2=0x7f1103c8;

        public static final int drvtask_lc_ac_fs3=0x7f1103c9;

        public static final int drvtask_lc_ac_fs4=0x7f1103ca;

        public static final int drvtask_lc_ac_fs5=0x7f1103cb;

        public static final int drvtask_lc_ac_fs6=0x7f1103cc;

        public static final int drvtask_lc_ac_fs7=0x7f1103cd;

        public static final int drvtask_lc_ac_fs8=0x7f1103ce;

        public static final int drvtask_lc_ac_fs_desc=0x7f1103cf;

        public static final int drvtask_lc_ac_fs_description_of_damage=0x7f1103d0;

        public static final int drvtask_lc_ac_lm=0x7f1103d1;

        public static final int drvtask_lc_ac_lm1=0x7f1103d2;

        public static final int drvtask_lc_ac_lm2=0x7f1103d3;

        public static final int drvtask_lc_ac_lm3=0x7f1103d4;

        public static final int drvtask_lc_ac_lm_desc=0x7f1103d5;

        public static final int drvtask_lc_ac_rn=0x7f1103d6;

        public static final int drvtask_lc_ac_rn1=0x7f1103d7;

        public static final int drvtask_lc_ac_rn2=0x7f1103d8;

        public static final int drvtask_lc_ac_rn3=0x7f1103d9;

        public static final int drvtask_lc_ac_rn_desc=0x7f1103da;

        public static final int drvtask_lc_ac_tr=0x7f1103db;

        public static final int drvtask_lc_ac_tr1=0x7f1103dc;

        public static final int drvtask_lc_ac_tr_fa=0x7f1103dd;

        public static final int drvtask_lc_ac_tr_fa1=0x7f1103de;

        public static final int drvtask_lc_ac_tr_fa2=0x7f1103df;

        public static final int drvtask_lc_ac_tr_fa_desc=0x7f1103e0;

        public static final int drvtask_lc_ac_tr_fd=0x7f1103e1;

        public static final int drvtask_lc_ac_tr_fd1=0x7f1103e2;

        public static final int drvtask_lc_ac_tr_fd2=0x7f1103e3;

        public static final int drvtask_lc_ac_tr_fd_desc=0x7f1103e4;

        public static final int drvtask_lc_ac_tr_fs=0x7f1103e5;

        public static final int drvtask_lc_ac_tr_fs1=0x7f1103e6;

        public static final int drvtask_lc_ac_tr_fs2=0x7f1103e7;

        public static final int drvtask_lc_ac_tr_fs3=0x7f1103e8;

        public static final int drvtask_lc_ac_tr_fs4=0x7f1103e9;

        public static final int drvtask_lc_ac_tr_fs5=0x7f1103ea;

        public static final int drvtask_lc_ac_tr_fs6=0x7f1103eb;

        public static final int drvtask_lc_ac_tr_fs7=0x7f1103ec;

        public static final int drvtask_lc_ac_tr_fs_desc=0x7f1103ed;

        public static final int drvtask_lc_ac_tr_fs_description_of_damage=0x7f1103ee;

        public static final int drvtask_lc_ac_tr_lm=0x7f1103ef;

        public static final int drvtask_lc_ac_tr_lm1=0x7f1103f0;

        public static final int drvtask_lc_ac_tr_lm2=0x7f1103f1;

        public static final int drvtask_lc_ac_tr_lm3=0x7f1103f2;

        public static final int drvtask_lc_ac_tr_lm_desc=0x7f1103f3;

        public static final int drvtask_lc_ac_tr_rn=0x7f1103f4;

        public static final int drvtask_lc_ac_tr_rn1=0x7f1103f5;

        public static final int drvtask_lc_ac_tr_rn_desc=0x7f1103f6;

        public static final int drvtask_lc_dc_fa=0x7f1103f7;

        public static final int drvtask_lc_dc_fa1=0x7f1103f8;

        public static final int drvtask_lc_dc_fa2=0x7f1103f9;

        public static final int drvtask_lc_dc_fa3=0x7f1103fa;

        public static final int drvtask_lc_dc_fa4=0x7f1103fb;

        public static final int drvtask_lc_dc_fa5=0x7f1103fc;

        public static final int drvtask_lc_dc_fa6=0x7f1103fd;

        public static final int drvtask_lc_dc_fa7=0x7f1103fe;

        public static final int drvtask_lc_dc_fa8=0x7f1103ff;

        public static final int drvtask_lc_dc_fa_desc=0x7f110400;

        public static final int drvtask_lc_dc_fd=0x7f110401;

        public static final int drvtask_lc_dc_fd1=0x7f110402;

        public static final int drvtask_lc_dc_fd2=0x7f110403;

        public static final int drvtask_lc_dc_fd3=0x7f110404;

        public static final int drvtask_lc_dc_fd4=0x7f110405;

        public static final int drvtask_lc_dc_fd5=0x7f110406;

        public static final int drvtask_lc_dc_fd_desc=0x7f110407;

        public static final int drvtask_lc_dc_fs=0x7f110408;

        public static final int drvtask_lc_dc_fs1=0x7f110409;

        public static final int drvtask_lc_dc_fs10=0x7f11040a;

        public static final int drvtask_lc_dc_fs2=0x7f11040b;

        public static final int drvtask_lc_dc_fs3=0x7f11040c;

        public static final int drvtask_lc_dc_fs4=0x7f11040d;

        public static final int drvtask_lc_dc_fs5=0x7f11040e;

        public static final int drvtask_lc_dc_fs6=0x7f11040f;

        public static final int drvtask_lc_dc_fs7=0x7f110410;

        public static final int drvtask_lc_dc_fs8=0x7f110411;

        public static final int drvtask_lc_dc_fs9=0x7f110412;

        public static final int drvtask_lc_dc_fs_desc=0x7f110413;

        public static final int drvtask_lc_dc_fs_description_of_damage=0x7f110414;

        public static final int drvtask_lc_dc_lm=0x7f110415;

        public static final int drvtask_lc_dc_lm1=0x7f110416;

        public static final int drvtask_lc_dc_lm2=0x7f110417;

        public static final int drvtask_lc_dc_lm3=0x7f110418;

        public static final int drvtask_lc_dc_lm_desc=0x7f110419;

        public static final int drvtask_lc_dc_tr=0x7f11041a;

        public static final int drvtask_lc_dc_tr1=0x7f11041b;

        public static final int drvtask_lc_dc_tr_fa=0x7f11041c;

        public static final int drvtask_lc_dc_tr_fa1=0x7f11041d;

        public static final int drvtask_lc_dc_tr_fa2=0x7f11041e;

        public static final int drvtask_lc_dc_tr_fa_desc=0x7f11041f;

        public static final int drvtask_lc_dc_tr_fd=0x7f110420;

        public static final int drvtask_lc_dc_tr_fd1=0x7f110421;

        public static final int drvtask_lc_dc_tr_fd2=0x7f110422;

        public static final int drvtask_lc_dc_tr_fd3=0x7f110423;

        public static final int drvtask_lc_dc_tr_fd_desc=0x7f110424;

        public static final int drvtask_lc_dc_tr_fs=0x7f110425;

        public static final int drvtask_lc_dc_tr_fs1=0x7f110426;

        public static final int drvtask_lc_dc_tr_fs2=0x7f110427;

        public static final int drvtask_lc_dc_tr_fs3=0x7f110428;

        public static final int drvtask_lc_dc_tr_fs4=0x7f110429;

        public static final int drvtask_lc_dc_tr_fs5=0x7f11042a;

        public static final int drvtask_lc_dc_tr_fs6=0x7f11042b;

        public static final int drvtask_lc_dc_tr_fs7=0x7f11042c;

        public static final int drvtask_lc_dc_tr_fs_desc=0x7f11042d;

        public static final int drvtask_lc_dc_tr_fs_description_of_damage=0x7f11042e;

        public static final int drvtask_lc_dc_tr_lm=0x7f11042f;

        public static final int drvtask_lc_dc_tr_lm1=0x7f110430;

        public static final int drvtask_lc_dc_tr_lm2=0x7f110431;

        public static final int drvtask_lc_dc_tr_lm3=0x7f110432;

        public static final int drvtask_lc_dc_tr_lm_desc=0x7f110433;

        public static final int drvtask_lc_dc_tr_rn=0x7f110434;

        public static final int drvtask_lc_dc_tr_rn1=0x7f110435;

        public static final int drvtask_lc_dc_tr_rn_desc=0x7f110436;

        public static final int drvtask_lc_descFault=0x7f110437;

        public static final int drvtask_lc_dr_amound_content=0x7f110438;

        public static final int drvtask_lc_dr_cause_of_loss=0x7f110439;

        public static final int drvtask_lc_dr_cause_of_loss_1=0x7f11043a;

        public static final int drvtask_lc_dr_cause_of_loss_10=0x7f11043b;

        public static final int drvtask_lc_dr_cause_of_loss_11=0x7f11043c;

        public static final int drvtask_lc_dr_cause_of_loss_12=0x7f11043d;

        public static final int drvtask_lc_dr_cause_of_loss_2=0x7f11043e;

        public static final int drvtask_lc_dr_cause_of_loss_3=0x7f11043f;

        public static final int drvtask_lc_dr_cause_of_loss_4=0x7f110440;

        public static final int drvtask_lc_dr_cause_of_loss_5=0x7f110441;

        public static final int drvtask_lc_dr_cause_of_loss_6=0x7f110442;

        public static final int drvtask_lc_dr_cause_of_loss_7=0x7f110443;

        public static final int drvtask_lc_dr_cause_of_loss_8=0x7f110444;

        public static final int drvtask_lc_dr_cause_of_loss_9=0x7f110445;

        public static final int drvtask_lc_dr_cause_of_loss_remarks=0x7f110446;

        public static final int drvtask_lc_dr_damage_report=0x7f110447;

        public static final int drvtask_lc_dr_damage_reported_on_delivery_note=0x7f110448;

        public static final int drvtask_lc_dr_description_of_damage=0x7f110449;

        public static final int drvtask_lc_dr_driver_address=0x7f11044a;

        public static final int drvtask_lc_dr_driver_family_name=0x7f11044b;

        public static final int drvtask_lc_dr_driver_first_name=0x7f11044c;

        public static final int drvtask_lc_dr_drivers_license_category=0x7f11044d;

        public static final int drvtask_lc_dr_drivers_license_category_1=0x7f11044e;

        public static final int drvtask_lc_dr_drivers_license_category_2=0x7f11044f;

        public static final int drvtask_lc_dr_drivers_license_category_3=0x7f110450;

        public static final int drvtask_lc_dr_drivers_license_category_4=0x7f110451;

        public static final int drvtask_lc_dr_drivers_license_category_5=0x7f110452;

        public static final int drvtask_lc_dr_drivers_license_category_6=0x7f110453;

        public static final int drvtask_lc_dr_drivers_license_issued_on=0x7f110454;

        public static final int drvtask_lc_dr_location_damaged_good=0x7f110455;

        public static final int drvtask_lc_dr_vehicle_brand_model=0x7f110456;

        public static final int drvtask_lc_dr_vehicle_number=0x7f110457;

        public static final int drvtask_lc_dr_witness_address=0x7f110458;

        public static final int drvtask_lc_dr_witness_name=0x7f110459;

        public static final int drvtask_lc_dr_witness_phone=0x7f11045a;

        public static final int drvtask_lc_dropdwn_0=0x7f11045b;

        public static final int drvtask_lc_dropdwn_1=0x7f11045c;

        public static final int drvtask_lc_dropdwn_2=0x7f11045d;

        public static final int drvtask_lc_dropdwn_avail=0x7f11045e;

        public static final int drvtask_lc_dropdwn_na=0x7f11045f;

        public static final int drvtask_lc_european=0x7f110460;

        public static final int drvtask_lc_gr_goods_damage_report=0x7f110461;

        public static final int drvtask_lc_gr_identified_deficiencies=0x7f110462;

        public static final int drvtask_lc_gr_reminder=0x7f110463;

        public static final int drvtask_lc_gr_vehicle_type=0x7f110464;

        public static final int drvtask_lc_police=0x7f110465;

        public static final int drvtask_lc_police2=0x7f110466;

        public static final int drvtask_lc_tk_driver=0x7f110467;

        public static final int drvtask_lc_tk_driver_1=0x7f110468;

        public static final int drvtask_lc_tk_driver_2=0x7f110469;

        public static final int drvtask_lc_tk_driver_error=0x7f11046a;

        public static final int drvtask_lc_tk_timekeeping=0x7f11046b;

        public static final int drvtask_lc_tk_working_time=0x7f11046c;

        public static final int drvtask_lc_tk_working_time_1=0x7f11046d;

        public static final int drvtask_lc_tk_working_time_2=0x7f11046e;

        public static final int drvtask_lc_tk_working_time_error=0x7f11046f;

        public static final int drvtask_lc_vehicle_license_plate=0x7f110470;

        public static final int drvtask_lc_wp=0x7f110471;

        public static final int drvtask_lc_wp1=0x7f110472;

    }

}
